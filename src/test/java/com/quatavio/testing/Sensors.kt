package com.quatavio.testing

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowMediaRecorder

/** The device's sensors for a run: where it stands (`-Dlocation`). */
object Sensors {
  /** The fix the device's location providers have: latitude, longitude; null while it has none. */
  private var where: Pair<Double, Double>? = null

  /** For the run: with [location] ("<latitude>,<longitude>"), location is on and GPS and network have that fix. */
  fun forRun(location: String?) {
    val parts = location?.split(",")?.map { it.trim().toDouble() } ?: return
    where = parts[0] to parts[1]
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).setLocationEnabled(true)
    for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) shadowOf(manager).setProviderEnabled(provider, true)
  }

  /** [ms] of recorded silence as an MPEG-4 file (AAC) on [file], as a device's camera app writes a clip's sound. */
  fun silentClip(ms: Long, file: FileChannel) {
    Silence.of(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, 0, 1, file).apply { begin(); upTo(ms * 1000); end() }
  }

  /** The fix as [provider] reports it now (GPS within 5 m, the network within 20 m); null for others or without a fix. */
  fun fix(provider: String?): Location? {
    val (latitude, longitude) = where ?: return null
    val accuracy = when (provider) {
      LocationManager.GPS_PROVIDER -> 5f
      LocationManager.NETWORK_PROVIDER -> 20f
      else -> return null
    }
    return Location(provider).apply {
      this.latitude = latitude
      this.longitude = longitude
      this.accuracy = accuracy
      time = DeviceClock.now()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
  }
}

/**
 * The device's location providers (with `-Dlocation`): a provider that has the fix keeps it current, so its last
 * known location is the fix as of now, and a listener that asks it for updates gets the fix from the main looper.
 */
@Implements(LocationManager::class)
class ShadowDeviceLocation : ShadowLocationManager() {
  @Implementation
  override fun getLastKnownLocation(provider: String?): Location? {
    Sensors.fix(provider)?.let { setLastKnownLocation(provider, it) }
    return super.getLastKnownLocation(provider)
  }

  @Implementation
  override fun requestLocationUpdates(provider: String?, minTimeMs: Long, minDistanceM: Float, listener: LocationListener?) {
    super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener)
    Handler(Looper.getMainLooper()).post { Sensors.fix(provider)?.let { simulateLocation(it) } }
  }
}

/**
 * The microphone and encoder behind MediaRecorder (Robolectric's writes nothing): while it records, the output file
 * grows with the recorded time (pauses excluded) by frames of silence, in the container of the output format: MPEG-4
 * and 3GPP (AAC, or AMR for the AMR encoders; the index is written at stop), ADTS AAC, AMR-NB/-WB files, Ogg and WebM
 * (Opus).
 */
@Implements(MediaRecorder::class)
class ShadowMicRecorder : ShadowMediaRecorder() {
  private val handler = Handler(Looper.getMainLooper())
  private var out: Silence? = null
  /** Milliseconds recorded before the running stretch, and when that stretch started (-1 while paused). */
  private var before = 0L
  private var since = -1L
  private val tick = object : Runnable {
    override fun run() {
      catchUp()
      handler.postDelayed(this, 100)
    }
  }

  /** Without RECORD_AUDIO the microphone is refused, as a device's MediaRecorder throws. */
  @Implementation
  override fun setAudioSource(audioSource: Int) {
    if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      throw RuntimeException("setAudioSource failed.")
    }
    super.setAudioSource(audioSource)
  }

  @Implementation
  override fun start() {
    super.start()
    val channel = outputPath?.let { RandomAccessFile(it, "rw").apply { setLength(0) }.channel }
      ?: FileOutputStream(outputFileDescriptor).channel
    out = Silence.of(outputFormat, audioEncoder, audioSamplingRate, audioChannels, channel).apply { begin() }
    before = 0L
    since = SystemClock.elapsedRealtime()
    handler.postDelayed(tick, 100)
  }

  @Implementation
  protected fun pause() {
    if (since < 0) return
    catchUp()
    before += SystemClock.elapsedRealtime() - since
    since = -1L
  }

  @Implementation
  protected fun resume() {
    if (since < 0) since = SystemClock.elapsedRealtime()
  }

  @Implementation
  override fun stop() {
    super.stop()
    finish()
  }

  @Implementation
  override fun reset() {
    finish()
    super.reset()
  }

  @Implementation
  override fun release() {
    finish()
    super.release()
  }

  /** Writes the frames the recorded time calls for so far. */
  private fun catchUp() {
    val recorded = before + if (since < 0) 0 else SystemClock.elapsedRealtime() - since
    out?.upTo(recorded * 1000)
  }

  private fun finish() {
    val silence = out ?: return
    catchUp()
    handler.removeCallbacks(tick)
    out = null
    silence.end()
    silence.file.close()
  }
}

/** An encoder's silent frames in a container, written to [file] as the recorded time grows. */
private abstract class Silence(val file: FileChannel, val frameUs: Double) {
  var frames = 0
    private set

  open fun begin() {}

  /** Writes [count] frames, the first numbered [first]. */
  abstract fun frames(first: Int, count: Int)

  open fun end() {}

  /** Writes the frames that end by [us] microseconds of recording. */
  fun upTo(us: Long) {
    val due = (us / frameUs).toInt() - frames
    if (due <= 0) return
    frames(frames, due)
    frames += due
  }

  fun write(bytes: ByteArray) {
    file.write(ByteBuffer.wrap(bytes))
  }

  companion object {
    /** AAC-LC raw frames of silence (no spectral data): one channel element for mono, a channel pair for stereo. */
    val AAC_MONO = bytes(0x01, 0x40, 0x20, 0x07)
    val AAC_STEREO = bytes(0x20, 0xa0, 0x10, 0x02, 0x80, 0x40, 0x0e)
    /** 20 ms of silence in AMR: NB, a 4.75 kbit/s frame with every parameter 0; WB, the NO_DATA frame (a header alone). */
    val AMR_NB = bytes(0x04) + ByteArray(12)
    val AMR_WB = bytes(0x7c)
    private val AAC_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    fun of(format: Int, encoder: Int, rate: Int, channels: Int, file: FileChannel): Silence {
      val amr = encoder == MediaRecorder.AudioEncoder.AMR_NB || encoder == MediaRecorder.AudioEncoder.AMR_WB
      val wide = encoder == MediaRecorder.AudioEncoder.AMR_WB
      val stereo = channels == 2
      val aacRate = AAC_RATES.firstOrNull { it == rate } ?: 8000
      return when (format) {
        MediaRecorder.OutputFormat.AAC_ADTS -> Adts(file, aacRate, stereo)
        MediaRecorder.OutputFormat.AMR_NB -> Amr(file, wide = false)
        MediaRecorder.OutputFormat.AMR_WB -> Amr(file, wide = true)
        MediaRecorder.OutputFormat.OGG -> Ogg(file, stereo)
        MediaRecorder.OutputFormat.WEBM -> Webm(file, stereo)
        else -> Mp4(file, format == MediaRecorder.OutputFormat.THREE_GPP, if (amr) null else aacRate, wide, stereo)
      }
    }

    fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    fun aacRateIndex(rate: Int) = AAC_RATES.indexOf(rate)
  }
}

/** ADTS: each AAC frame behind its 7-byte header. */
private class Adts(file: FileChannel, private val rate: Int, stereo: Boolean) : Silence(file, 1024e6 / rate) {
  private val frame = if (stereo) AAC_STEREO else AAC_MONO
  private val channels = if (stereo) 2 else 1

  override fun frames(first: Int, count: Int) {
    val length = 7 + frame.size
    val header = bytes(
      0xff, 0xf1, (1 shl 6) or (aacRateIndex(rate) shl 2) or (channels shr 2), ((channels and 3) shl 6) or (length shr 11),
      (length shr 3) and 0xff, ((length and 7) shl 5) or 0x1f, 0xfc
    )
    repeat(count) { write(header + frame) }
  }
}

/** The AMR file format (RFC 4867): its magic line, then 20 ms frames. */
private class Amr(file: FileChannel, private val wide: Boolean) : Silence(file, 20_000.0) {
  override fun begin() = write((if (wide) "#!AMR-WB\n" else "#!AMR\n").toByteArray())

  override fun frames(first: Int, count: Int) = repeat(count) { write(if (wide) AMR_WB else AMR_NB) }
}

/**
 * MPEG-4 / 3GPP: ftyp, then the frames in an mdat box that grows; at the end the mdat's size is set and the moov box
 * (one audio track: AAC as mp4a, or AMR as samr/sawb) indexes them.
 */
private class Mp4(file: FileChannel, private val gpp: Boolean, private val aacRate: Int?, private val wide: Boolean, stereo: Boolean) :
  Silence(file, if (aacRate != null) 1024e6 / aacRate else 20_000.0) {
  private val frame = if (aacRate == null) (if (wide) AMR_WB else AMR_NB) else if (stereo) AAC_STEREO else AAC_MONO
  private val channels = if (stereo) 2 else 1
  private var mdat = 0L

  override fun begin() {
    val brand = if (gpp) "3gp4" else "isom"
    write(box("ftyp", brand.toByteArray(), u32(0), brand.toByteArray(), (if (gpp) "isom" else "mp42").toByteArray()))
    mdat = file.position()
    write(u32(8) + "mdat".toByteArray())
  }

  override fun frames(first: Int, count: Int) = repeat(count) { write(frame) }

  override fun end() {
    file.write(ByteBuffer.wrap(u32(file.position() - mdat)), mdat)
    val timescale = aacRate ?: if (wide) 16000 else 8000
    val delta = if (aacRate != null) 1024 else timescale / 50
    val duration = frames.toLong() * delta
    val ms = duration * 1000 / timescale
    val matrix = u32(0x10000) + u32(0) + u32(0) + u32(0) + u32(0x10000) + u32(0) + u32(0) + u32(0) + u32(0x40000000)
    val audioEntry = ByteArray(6) + u16(1) + ByteArray(8) + u16(if (aacRate == null) 2 else channels) + u16(16) + u32(0) + u32(timescale.toLong() shl 16)
    val entry = if (aacRate != null) {
      val config = bytes((2 shl 3) or (aacRateIndex(aacRate) shr 1), ((aacRateIndex(aacRate) and 1) shl 7) or (channels shl 3))
      val decoder = bytes(0x40, 0x15, 0, 0, 0) + u32(0) + u32(0) + descriptor(5, config)
      box("mp4a", audioEntry, full("esds", 0, descriptor(3, u16(1) + bytes(0) + descriptor(4, decoder) + descriptor(6, bytes(2)))))
    } else {
      box(if (wide) "sawb" else "samr", audioEntry, box("damr", "    ".toByteArray(), bytes(0, 0x81, 0xff, 0, 1)))
    }
    val one = if (frames > 0) 1L else 0L
    val stbl = box(
      "stbl", full("stsd", 0, u32(1), entry),
      full("stts", 0, u32(one), if (one == 1L) u32(frames.toLong()) + u32(delta.toLong()) else ByteArray(0)),
      full("stsc", 0, u32(one), if (one == 1L) u32(1) + u32(frames.toLong()) + u32(1) else ByteArray(0)),
      full("stsz", 0, u32(frame.size.toLong()), u32(frames.toLong())),
      full("stco", 0, u32(one), if (one == 1L) u32(mdat + 8) else ByteArray(0))
    )
    val minf = box("minf", full("smhd", 0, u32(0)), box("dinf", full("dref", 0, u32(1), full("url ", 1))), stbl)
    val mdia = box(
      "mdia", full("mdhd", 0, u32(0), u32(0), u32(timescale.toLong()), u32(duration), u16(0x55c4), u16(0)),
      full("hdlr", 0, u32(0), "soun".toByteArray(), ByteArray(12), "SoundHandle".toByteArray() + 0.toByte()), minf
    )
    val tkhd = full("tkhd", 7, u32(0), u32(0), u32(1), u32(0), u32(ms), ByteArray(8), u16(0), u16(0), u16(0x100), u16(0), matrix, u32(0), u32(0))
    val mvhd = full("mvhd", 0, u32(0), u32(0), u32(1000), u32(ms), u32(0x10000), u16(0x100), ByteArray(10), matrix, ByteArray(24), u32(2))
    write(box("moov", mvhd, box("trak", tkhd, mdia)))
  }

  private fun box(type: String, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    return u32(8L + body.size) + type.toByteArray() + body
  }

  private fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, u32(flags.toLong()), *parts)

  /** An MPEG-4 descriptor: tag, a one-byte size, body. */
  private fun descriptor(tag: Int, body: ByteArray) = bytes(tag, body.size) + body

  private fun u32(v: Long) = ByteBuffer.allocate(4).putInt(v.toInt()).array()

  private fun u32(v: Int) = u32(v.toLong())

  private fun u16(v: Int) = bytes(v shr 8, v and 0xff)
}

/** Opus silence: 20 ms CELT frames (mono or stereo TOC), as a 48 kHz stream. */
private abstract class OpusSilence(file: FileChannel, protected val stereo: Boolean) : Silence(file, 20_000.0) {
  protected val packet = bytes(if (stereo) 0xfc else 0xf8, 0xff, 0xfe)

  protected val head: ByteArray = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".toByteArray())
    .put(1).put((if (stereo) 2 else 1).toByte()).putShort(0).putInt(48000).putShort(0).put(0).array()
}

/** Ogg Opus (RFC 7845): the OpusHead and OpusTags pages, then a page per write with its packets, the last one marked. */
private class Ogg(file: FileChannel, stereo: Boolean) : OpusSilence(file, stereo) {
  private var page = 0

  override fun begin() {
    page(2, 0, listOf(head))
    val vendor = "robolectric".toByteArray()
    page(0, 0, listOf("OpusTags".toByteArray() + le32(vendor.size) + vendor + le32(0)))
  }

  override fun frames(first: Int, count: Int) {
    for (from in 0 until count step 255) {
      val n = minOf(255, count - from)
      page(0, (first + from + n) * 960L, List(n) { packet })
    }
  }

  override fun end() = page(4, frames * 960L, emptyList())

  private fun page(type: Int, granule: Long, packets: List<ByteArray>) {
    val header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN).put("OggS".toByteArray()).put(0).put(type.toByte())
      .putLong(granule).putInt(1).putInt(page++).putInt(0).put(packets.sumOf { it.size / 255 + 1 }.toByte()).array()
    val lacing = packets.flatMap { p -> List(p.size / 255) { 255.toByte() } + (p.size % 255).toByte() }.toByteArray()
    val data = header + lacing + packets.fold(ByteArray(0)) { a, b -> a + b }
    var crc = 0
    for (b in data) {
      crc = crc xor ((b.toInt() and 0xff) shl 24)
      repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04c11db7 else crc shl 1 }
    }
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(22, crc)
    write(data)
  }

  private fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
}

/** WebM: the EBML header, a Segment (its size and duration set at the end) with Info and an A_OPUS track, then Clusters. */
private class Webm(file: FileChannel, stereo: Boolean) : OpusSilence(file, stereo) {
  private var segment = 0L
  private var duration = 0L

  override fun begin() {
    write(el(0x1a45dfa3, uint(0x4286, 1), uint(0x42f7, 1), uint(0x42f2, 4), uint(0x42f3, 8), str(0x4282, "webm"), uint(0x4287, 4), uint(0x4285, 2)))
    segment = file.position()
    write(id(0x18538067) + bytes(0x01, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff))
    // Info: the Duration (ms, set at the end) first, so its value starts 22 bytes in
    duration = file.position() + 22
    write(el(0x1549a966, el(0x4489, ByteArray(8)), uint(0x2ad7b1, 1_000_000), str(0x4d80, "robolectric"), str(0x5741, "robolectric")))
    val audio = el(0xe1, el(0xb5, ByteBuffer.allocate(8).putDouble(48000.0).array()), uint(0x9f, if (stereo) 2 else 1))
    write(el(0x1654ae6b, el(0xae, uint(0xd7, 1), uint(0x73c5, 1), uint(0x83, 2), str(0x86, "A_OPUS"), el(0x63a2, head), audio)))
  }

  override fun frames(first: Int, count: Int) {
    // a block's time is an offset of at most 32767 ms from its cluster's: 250 frames (5 s) a cluster
    for (from in 0 until count step 250) {
      val blocks = List(minOf(250, count - from)) { i -> el(0xa3, bytes(0x81, (i * 20) shr 8, (i * 20) and 0xff, 0x80) + packet) }
      write(el(0x1f43b675, uint(0xe7, (first + from) * 20L), *blocks.toTypedArray()))
    }
  }

  override fun end() {
    val size = file.position() - segment - 12
    file.write(ByteBuffer.wrap(bytes(0x01) + ByteBuffer.allocate(8).putLong(size).array().copyOfRange(1, 8)), segment + 4)
    file.write(ByteBuffer.allocate(8).putDouble(frames * 20.0).flip(), duration)
  }

  private fun id(v: Int) = ByteBuffer.allocate(4).putInt(v).array().dropWhile { it == 0.toByte() }.toByteArray()

  /** An element: id, size as an 8-byte EBML number, body. */
  private fun el(id: Int, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    return id(id) + bytes(0x01) + ByteBuffer.allocate(8).putLong(body.size.toLong()).array().copyOfRange(1, 8) + body
  }

  private fun uint(id: Int, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())

  private fun uint(id: Int, v: Int) = uint(id, v.toLong())

  private fun str(id: Int, s: String) = el(id, s.toByteArray())
}
