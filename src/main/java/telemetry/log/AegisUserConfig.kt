/*
 * Describes the app and user. Every field except appid and aid is mutable, and changing one alters
 * equals and hashCode.
 */
package telemetry.log

data class AegisUserConfig(
  val appid: String,
  val aid: String,
  var uin: String,
  var version: String,
  var isDebug: Boolean,
  var netType: NetworkType,
)
