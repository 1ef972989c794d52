package app.cloudphone.support

/** The game's label, looked up once per process for the event reports. */
object AppNameCache {
    /**
     * One process-wide value with no synchronisation. It stays null until something sets it.
     */
    var appName: String? = null
}
