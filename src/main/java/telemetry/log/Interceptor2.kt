package telemetry.log

import aegis.filter.UploadLogRequest

/**
 * One stage of a log pipeline: takes the requests that reached it and returns those that go on.
 */
internal interface Interceptor2 {
  fun intercept(requestList: List<UploadLogRequest>): List<UploadLogRequest>
}
