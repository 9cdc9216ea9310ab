package aegis.response

/**
 * Answer of the log server's white list query: {"result": {"isInWhiteList": true}}.
 */
data class WhiteListResponse(val result: Result) {
  data class Result(val isInWhiteList: Boolean)
}
