package telemetry.log

/**
 * Network of the device, sent to the log server as its value.
 */
enum class NetworkType(val value: Int) {
  other(0),
  wifi(1),
  net2g(2),
  net3g(3),
  net4g(4),
  net5g(5),
  net6g(6),
}
