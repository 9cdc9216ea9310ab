package aegis.filter

import telemetry.log.LogConfig
import telemetry.log.UploadStrategy

/**
 * tag msg等 单次log信息
 */
internal data class UploadLogRequest(val tag: String, val msg: String, val logLevel: Int) {
    fun selectLevelConfig(logConfig: LogConfig):UploadStrategy{
       // Levels 2, 4 and 8 have their own strategy. Any other level, including the internal 100
       // and 101 markers, uses debugStrategy.
       return when (logLevel) {
            2 -> logConfig.infoStrategy
            4 -> logConfig.errorStrategy
            8 -> logConfig.fatalStrategy
            else -> logConfig.debugStrategy
        }
    }
    fun getPriority(logConfig: LogConfig):Int{
     return   selectLevelConfig(logConfig).strategy
    }

     fun shouldUpload(logConfig: LogConfig):Boolean{
         // toWhiteListOnly decides whether a request survives the white list filter.
         return selectLevelConfig(logConfig).toWhiteListOnly
     }
}
