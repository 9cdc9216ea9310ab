package telemetry.log

/**
 * The pipeline's name for the session config that Logger.init builds.
 */
typealias LogSessionConfig = AegisConfig
