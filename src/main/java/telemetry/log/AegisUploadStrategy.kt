/*
 * Holds an upload strategy code and two flags; the empty companion gives the type a place for
 * companion extensions.
 */
package telemetry.log

data class AegisUploadStrategy (
  val uploadStrategy: Int,
  val isWhiteOnly: Boolean,
  val needStorage: Boolean
) {
  companion object
}
