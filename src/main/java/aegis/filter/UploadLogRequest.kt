package aegis.filter

import telemetry.log.LogConfig
import telemetry.log.AegisUploadStrategy

/**
 * tag msg等 单次log信息
 */
internal data class UploadLogRequest(val tag: String, val msg: String, val logLevel: Int) {
    fun selectLevelConfig(logConfig: LogConfig):AegisUploadStrategy{
       // Levels 2, 4 and 8 have their own strategy. Any other level, including the internal 100
       // and 101 markers, uses the debug strategy.
       return when (logLevel) {
            2 -> logConfig.info
            4 -> logConfig.error
            8 -> logConfig.fatal
            else -> logConfig.debug
        }
    }
    fun getPriority(logConfig: LogConfig):Int{
     return   selectLevelConfig(logConfig).uploadStrategy
    }

     fun shouldUpload(logConfig: LogConfig, inWhiteList: Boolean):Boolean{
         // A white-only request survives the white list filter only for a client on the list.
         return inWhiteList || !selectLevelConfig(logConfig).isWhiteOnly
     }
}
