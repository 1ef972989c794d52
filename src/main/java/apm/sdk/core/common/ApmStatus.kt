package apm.sdk.core.common

/** Whether the APM module has its upload credentials (DONE) or queues its http_request events. */
enum class ApmInitStatus { UNKNOWN, DONE }

/** The server's permission for network analysis; UNKNOWN until the module's init. */
enum class ApmNetStatus { UNKNOWN, HAS_PERMISSION, NO_PERMISSION }

/** The server's permission for crash reports; UNKNOWN until the module's init. */
enum class ApmCrashStatus { UNKNOWN, HAS_PERMISSION, NO_PERMISSION }
