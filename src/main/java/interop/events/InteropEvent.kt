/*
 * Carries a named event with an optional WritableMap payload to a view tag on a surface, and the
 * Event getters return both unchanged. The companion's init logs the class name once, when the
 * class is first initialized.
 */
package interop.events

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import diagnostics.ArchitectureLogger

public class InteropEvent(
  interopEventName: String,
  eventData: WritableMap?,
  viewTag: Int,
  surfaceId: Int
) : Event<InteropEvent>(viewTag, surfaceId) {

  private val eventData: WritableMap? = eventData
  private val eventName: String = interopEventName

  override fun getEventData(): WritableMap? = eventData
  override fun getEventName(): String = eventName

  private companion object {
    init {
      ArchitectureLogger.logClassUsage("InteropEvent")
    }
  }
}
