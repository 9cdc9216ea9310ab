package com.quatavio.testing

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.junit.runners.model.FrameworkMethod
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Opcodes
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.shadows.ShadowSystem

/**
 * The device's display: it turns to the orientation the activity in front (MainActivity) asks for
 * (`setRequestedOrientation`), as the system's window manager does; the user holds the device
 * upright, so an activity that asks for none (or for the sensor's) is shown in portrait.
 */
object Display {
  private val landscape = setOf(
    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
    ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
  )

  /**
   * Turns the display when [top]'s activity asks for another orientation than it has: the new
   * configuration reaches the activity as the manifest's configChanges decide (onConfigurationChanged,
   * or the activity is recreated). Returns what the display did, or null.
   */
  fun follow(top: ActivityController<out Activity>): String? {
    val asked = top.get().requestedOrientation
    val wanted = if (asked in landscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
    if (top.get().resources.configuration.orientation == wanted) return null
    val rotation = when {
      asked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> Surface.ROTATION_270
      wanted == Configuration.ORIENTATION_LANDSCAPE -> Surface.ROTATION_90
      else -> Surface.ROTATION_0
    }
    val land = wanted == Configuration.ORIENTATION_LANDSCAPE
    RuntimeEnvironment.setQualifiers(if (land) "+land" else "+port")
    @Suppress("DEPRECATION")
    val display = (RuntimeEnvironment.getApplication().getSystemService(Activity.WINDOW_SERVICE) as WindowManager).defaultDisplay
    shadowOf(display).setRotation(rotation)
    val config = RuntimeEnvironment.getApplication().resources.configuration
    top.configurationChange(Configuration(config))
    return "display: turns to ${if (land) "landscape" else "portrait"} (rotation ${rotation * 90}, ${config.screenWidthDp}x${config.screenHeightDp} dp)"
  }
}

/**
 * The device's wall clock as the app's own code reads it: System.currentTimeMillis in the app's
 * classes reads Robolectric's clock (see [AppClockRunner]), which `wait` moves on.
 */
object DeviceClock {
  /** Whether the app's code reads Robolectric's clock (under [AppClockRunner], once set); else it reads the machine's. */
  private var own = false

  /** Sets the clock to the time of day the run starts at (Robolectric's starts at 1970). */
  fun setToWallTime() {
    SystemClock.setCurrentTimeMillis(maxOf(System.currentTimeMillis(), ShadowSystem.currentTimeMillis()))
    own = true
  }

  /** What the clock the app reads shows now (for the system's own timestamps: the media store's, say). */
  fun now(): Long = if (own) ShadowSystem.currentTimeMillis() else System.currentTimeMillis()
}

/**
 * Robolectric's runner for the start command: the app's own classes (the packages of src/main/java,
 * not the stand-ins of stubs/, this runner's code nor the resource ids) are instrumented, so their
 * System.currentTimeMillis and nanoTime read Robolectric's clock, the one `wait` moves.
 */
class AppClockRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
  /** The packages the source files under [dir] declare, each as a class-name prefix. */
  private fun packages(dir: String): Set<String> =
    File(System.getProperty("basedir") ?: ".", dir).walk().filter { it.extension in setOf("java", "kt") }
      .mapNotNull { f -> f.useLines { lines -> lines.firstOrNull { it.startsWith("package ") } } }
      .map { it.removePrefix("package ").trim().removeSuffix(";") + "." }.toSet()

  override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
    InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).apply {
      packages("src/main/java").forEach { addInstrumentedPackage(it) }
      (packages("stubs") + "${AppClockRunner::class.java.packageName}.").forEach { doNotInstrumentPackage(it) }
      // the generated resource ids (R) stay as they are: code reads their fields by reflection
      setDoNotInstrumentClassRegex(listOfNotNull(classesToNotInstrumentRegex, "(.*\\.)?R(\\$.*)?").joinToString("|"))
    }.build()

  companion object {
    /** Whether [field] is final as its class file declares it (instrumenting takes `final` off static fields). */
    fun declaredFinal(field: Field): Boolean {
      val cls = field.declaringClass
      val bytes = cls.classLoader.getResourceAsStream(cls.name.replace('.', '/') + ".class")?.use { it.readBytes() }
        ?: return Modifier.isFinal(field.modifiers)
      var final = Modifier.isFinal(field.modifiers)
      ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
        override fun visitField(access: Int, name: String, descriptor: String, signature: String?, value: Any?): FieldVisitor? {
          if (name == field.name) final = access and Opcodes.ACC_FINAL != 0
          return null
        }
      }, ClassReader.SKIP_CODE)
      return final
    }

    /** Whether [field] is one Robolectric adds to an instrumented class (its `__robo_data__`), not the app's. */
    fun robolectrics(field: Field) = field.name.startsWith("__robo")
  }
}

/**
 * Keeps Robolectric's own debug prints to System.err out of the run's output: the broadcast
 * matching of ShadowInstrumentation (`Intent = ...; Matching wrappers: [...]`) and the resource
 * lookup of CppAssetManager2 (`Invalid ID 0x...`). Every other line passes, whole.
 */
class RobolectricNoise private constructor(private val to: OutputStream) : OutputStream() {
  private val line = ByteArrayOutputStream()

  override fun write(b: Int) = synchronized(this) {
    line.write(b)
    if (b == '\n'.code) pass()
  }

  /** Hands the line on unless it is one of Robolectric's debug prints. */
  private fun pass() {
    val text = line.toString(Charsets.UTF_8).trimEnd('\n', '\r')
    if (noise.none { it.matches(text) }) line.writeTo(to)
    line.reset()
  }

  override fun flush() = synchronized(this) {
    // a part line that can't be the start of a debug print goes on now
    val text = line.toString(Charsets.UTF_8)
    if (line.size() > 0 && starts.none { it.startsWith(text) || text.startsWith(it) }) {
      line.writeTo(to)
      line.reset()
    }
    to.flush()
  }

  companion object {
    private val noise = listOf(Regex("Intent = Intent \\{.*}; Matching wrappers: \\[.*]"), Regex("Invalid ID 0x[0-9a-fA-F]{8}\\."))
    private val starts = listOf("Intent = ", "Invalid ID ")

    /** Filters System.err from now on (once). */
    fun quiet() {
      if (System.err !is Filtered) System.setErr(Filtered(RobolectricNoise(System.err)))
    }
  }

  private class Filtered(out: OutputStream) : PrintStream(out, true, "UTF-8")
}
