package y4

import android.content.res.Resources
import anim.AnimatedRawDrawable
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApngDrawableTest {

    /** Resources whose raw resource RAW_ID is a 3x2 APNG of two frames. */
    private val resources = object : Resources(
        RuntimeEnvironment.getApplication().assets,
        RuntimeEnvironment.getApplication().resources.displayMetrics,
        RuntimeEnvironment.getApplication().resources.configuration
    ) {
        override fun openRawResource(id: Int): InputStream {
            if (id != RAW_ID) throw NotFoundException("#$id")
            return ByteArrayInputStream(apng(3, 2, frames = 2))
        }
    }

    @Test
    fun stubDrawableDecodesTheApngAndPlays() {
        val drawable = b_2.c(resources, RAW_ID)
        assertEquals(3, drawable.intrinsicWidth)
        assertEquals(2, drawable.intrinsicHeight)
        drawable.start()
        assertTrue(drawable.isRunning)
        drawable.stop()
    }

    @Test
    fun ownDrawableDecodesTheApngAndPlays() {
        val drawable = AnimatedRawDrawable.fromRawResource(resources, RAW_ID)
        assertEquals(3, drawable.intrinsicWidth)
        assertEquals(2, drawable.intrinsicHeight)
        drawable.start()
        assertTrue(drawable.isRunning)
        drawable.stop()
    }

    private companion object {
        const val RAW_ID = 0x7f0f0001

        /** An RGBA APNG, every frame full size and grey, 100 ms each, looping forever. */
        fun apng(width: Int, height: Int, frames: Int): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            chunk(out, "IHDR", ints(width, height) + byteArrayOf(8, 6, 0, 0, 0))
            chunk(out, "acTL", ints(frames, 0))
            val raw = ByteArrayOutputStream()
            repeat(height) {
                raw.write(0)
                repeat(width) { raw.write(byteArrayOf(0x80.toByte(), 0x80.toByte(), 0x80.toByte(), 0xff.toByte())) }
            }
            val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val buffer = ByteArray(1024)
            val data = buffer.copyOf(deflater.deflate(buffer))
            var sequence = 0
            for (frame in 0 until frames) {
                chunk(out, "fcTL", ints(sequence++, width, height, 0, 0) + shorts(1, 10) + byteArrayOf(0, 0))
                if (frame == 0) chunk(out, "IDAT", data) else chunk(out, "fdAT", ints(sequence++) + data)
            }
            chunk(out, "IEND", ByteArray(0))
            return out.toByteArray()
        }

        fun ints(vararg values: Int): ByteArray =
            ByteArrayOutputStream().also { b -> DataOutputStream(b).apply { values.forEach { writeInt(it) } } }.toByteArray()

        fun shorts(vararg values: Int): ByteArray =
            ByteArrayOutputStream().also { b -> DataOutputStream(b).apply { values.forEach { writeShort(it) } } }.toByteArray()

        fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
            val typed = type.toByteArray() + data
            val crc = CRC32().apply { update(typed) }
            out.write(ints(data.size))
            out.write(typed)
            out.write(ints(crc.value.toInt()))
        }
    }
}
