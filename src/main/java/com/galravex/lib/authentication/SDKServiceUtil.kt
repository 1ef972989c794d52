package com.galravex.lib.authentication

import android.util.Log

/**
 * Finds the optional modules' services by class name (some are internal to their module, and the
 * core does not depend on the modules), one instance each; null when the module is not in the app.
 */
object SDKServiceUtil {
    /**
     * Keyed by class name. An absent module stores null, which getOrPut treats as missing, so it
     * is looked up again on every call.
     */
    private val services = mutableMapOf<String, Any?>()

    /**
     * Synchronized so two threads never build two instances of one module.
     */
    @Synchronized
    private fun <T> find(className: String, type: Class<T>): T? {
        val service = services.getOrPut(className) {
            try {
                // A constructor that throws surfaces as InvocationTargetException, so the module
                // is then treated as absent.
                Class.forName(className).getDeclaredConstructor().newInstance()
            } catch (e: ReflectiveOperationException) {
                Log.i("SDKConfigure", "module absent: $className")
                null
            } catch (e: LinkageError) {
                Log.w("SDKConfigure", "module unusable: $className: $e")
                null
            }
        }
        // A class that doesn't implement the interface counts as absent.
        return if (type.isInstance(service)) type.cast(service) else null
    }

    @JvmStatic
    fun getLoginService(): LoginModuleInterface? =
        find("com.galravex.login.LoginModuleService", LoginModuleInterface::class.java)

    @JvmStatic
    fun getPayService(): PayModuleInterface? =
        find("com.galravex.pay.PayModuleService", PayModuleInterface::class.java)

    fun getSecurityService(): SecurityModuleInterface? =
        find("com.galravex.security.SecurityModuleService", SecurityModuleInterface::class.java)

    @JvmStatic
    fun getApmService(): ApmModuleInterface? =
        find("com.galravex.apm.ApmModuleService", ApmModuleInterface::class.java)

    @JvmStatic
    fun getTripartiteService(): TripartiteModuleInterface? =
        find("com.galravex.tripartite.TripartiteModuleService", TripartiteModuleInterface::class.java)
}
