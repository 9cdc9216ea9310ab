/*
 * Checks PacketCodec's framing against byte arrays built by hand. It covers the header, payload
 * and little-endian CRC32 trailer from encodeFrame, and how decodeFrame parses printer replies and
 * refuses ones with the wrong sequence or a broken CRC. It also checks how decodeStatus turns a
 * status byte into named flags. The private helpers build replies and compute their CRC with
 * java.util.zip, independently of the codec.
 */
package app.printer

import java.util.zip.CRC32
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketCodecTest {
  private fun crc(b: ByteArray, len: Int) = CRC32().apply { update(b, 0, len) }.value

  /**
   * Reads four bytes starting at at as an unsigned little-endian value. Masking with 0xFF keeps a
   * negative byte from sign-extending into the higher bits.
   */
  private fun le32(b: ByteArray, at: Int) =
    (0 until 4).fold(0L) { acc, i -> acc or ((b[at + i].toLong() and 0xFF) shl (8 * i)) }

  /** A printer reply: 1A 18 seq len style flags payload CRC32LE. */
  private fun reply(seq: Int, style: Int, flags: Int, payload: ByteArray = byteArrayOf()): ByteArray {
    // The length byte counts style, flags, payload and the four CRC bytes, so a one-byte payload
    // gives 7.
    val len = 2 + payload.size + 4
    val f = byteArrayOf(0x1A, 0x18, seq.toByte(), len.toByte(), 0, style.toByte(), flags.toByte()) + payload + ByteArray(4)
    // The CRC covers every byte before the trailer and is then written lowest byte first.
    val c = crc(f, f.size - 4)
    for (i in 0 until 4) f[f.size - 4 + i] = (c shr (8 * i)).toByte()
    return f
  }

  @Test
  fun frameCarriesHeaderLengthAndCrc() {
    val frame = PacketCodec.encodeFrame(byteArrayOf(1, 2, 3), 7)
    assertArrayEquals(byteArrayOf(0x1A, 0x17, 7, 7, 0, 1, 2, 3), frame.copyOf(8))
    assertEquals(crc(frame, 8), le32(frame, 8))
  }

  @Test
  fun repliesDecodeAndDamagedOnesAreRefused() {
    val data = PacketCodec.decodeFrame(reply(5, 0, 0x09, byteArrayOf(0x10)), 5)!!
    assertEquals(0x20, data.mode)
    assertEquals(0x11, data.printStyle)
    // Flags 0x09 is binary 1001, so flag0 and flag3 are set while flag1 is not.
    assertTrue(data.flag0 && data.flag3 && !data.flag1)
    assertArrayEquals(byteArrayOf(0x10), data.payload)

    val busy = PacketCodec.decodeFrame(reply(0xFF, 3, 0x01), 9)!! // sequence 0xFF passes any expected one
    assertEquals(0x19, busy.mode)
    assertEquals(0x14, busy.printStyle)

    assertNull(PacketCodec.decodeFrame(reply(5, 0, 0x01), 6)) // wrong sequence
    val damaged = reply(5, 0, 0x01).also { it[6] = 0x03 }
    assertNull(PacketCodec.decodeFrame(damaged, 5)) // CRC no longer matches
  }

  @Test
  fun statusBitsNameThePrinterState() {
    val s = PacketCodec.decodeStatus(0x19)
    assertTrue(s.online && s.paperOut && s.busy)
    assertTrue(!s.coverOpen && !s.cutterError && !s.overheated && !s.printError && !s.drawerOpen)
    assertTrue(PacketCodec.decodeStatus(0xE4.toByte()).let { it.coverOpen && it.cutterError && it.overheated && it.printError })
  }
}
