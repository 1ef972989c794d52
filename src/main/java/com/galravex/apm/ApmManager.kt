package com.galravex.apm

import apm.sdk.core.common.ApmCrashStatus
import apm.sdk.core.common.ApmInitStatus
import apm.sdk.core.common.ApmNetStatus
import com.galravex.apm.bean.ApmOptions
import com.galravex.lib.SDKContextHolder
import com.urlhttp.EventListener
import com.urlhttp.Request
import com.urlhttp.Response
import xcrash.XCrash

/**
 * The APM module: the permissions the server's policy grants (network analysis with its sample
 * rate, crash reports), the game's user and server that events carry, the monitor of the SDK's
 * HTTP calls, xCrash for the crash logs, and the start of the upload credentials' fetch.
 */
object ApmManager {
    /**
     * This is set when the object first loads; preInit resets it to the time it is called.
     */
    private var startSDKTime = System.currentTimeMillis()
    private var apmOptions: ApmOptions? = null
    private var netStatus = ApmNetStatus.UNKNOWN
    private var crashStatus = ApmCrashStatus.UNKNOWN
    private var netSampleRate = 0

    /**
     * Volatile, so a status set on one thread is seen by readers on others without locking.
     */
    @Volatile
    private var initStatus = ApmInitStatus.UNKNOWN

    fun preInit() {
        startSDKTime = System.currentTimeMillis()
    }

    /** The policy's permissions (1 = granted) and sample rate (per cent of the successful calls). */
    fun init(tracker: Int, netSampleRate: Int, crash: Int) {
        netStatus = if (tracker == 1) ApmNetStatus.HAS_PERMISSION else ApmNetStatus.NO_PERMISSION
        crashStatus = if (crash == 1) ApmCrashStatus.HAS_PERMISSION else ApmCrashStatus.NO_PERMISSION
        // The rate is kept as given, with no clamping: 10 means 10 per cent of the successful
        // calls.
        this.netSampleRate = netSampleRate
        // Events already stored are dropped when the policy denies network analysis.
        if (netStatus == ApmNetStatus.NO_PERMISSION) {
            ReportDataManager.get().deleteAllDataForDB()
        }
        // xCrash starts only with crash permission. Nothing here stops it if a later init denies
        // it.
        if (crashStatus == ApmCrashStatus.HAS_PERMISSION) {
            XCrash.init(SDKContextHolder.getApplicationContext())
        }
        // The credentials fetch starts whatever permissions were granted.
        ReportDataManager.get().startStsTokenRequest()
    }

    fun setApmOptions(options: ApmOptions?) {
        apmOptions = options
    }

    @JvmStatic
    fun getApmOptions(): ApmOptions? = apmOptions

    @JvmStatic
    fun getStartSDKTime(): Long = startSDKTime

    @JvmStatic
    fun netStatus(): ApmNetStatus = netStatus

    @JvmStatic
    fun crashStatus(): ApmCrashStatus = crashStatus

    @JvmStatic
    fun initStatus(): ApmInitStatus = initStatus

    @JvmStatic
    fun setInitStatus(status: ApmInitStatus) {
        initStatus = status
    }

    fun netSampleRate(): Int = netSampleRate

    /**
     * Reports each HTTP call of the SDK's client as an http_request event, but the log services'
     * own uploads (they carry the service's token header): the SDK's upload traffic, which
     * ReportDataManager's blacklist keeps out by the services' host names.
     */
    fun getURLHttpListener(): EventListener.Factory = EventListener.Factory { request ->
        if (request.headers.containsKey("x-acs-security-token") || request.headers.containsKey("X-Cls-Token")) null else HttpMonitor
    }

    /**
     * One stateless listener serves every call. A null from the factory leaves a call unmonitored.
     */
    private object HttpMonitor : EventListener() {
        override fun callEnd(request: Request, response: Response, tookMs: Long) = report(request, response.code, tookMs, null)

        /**
         * A failed call has no response, so it is reported with status code 0 and the error's
         * text.
         */
        override fun callFailed(request: Request, error: Throwable, tookMs: Long) = report(request, 0, tookMs, error.toString())

        private fun report(request: Request, code: Int, tookMs: Long, error: String?) {
            val manager = ReportDataManager.get()
            // Calls whose URL reportFilter accepts are not reported.
            if (manager.reportFilter(request.url)) return
            val content = mutableMapOf<String, Any>("url" to request.url, "method" to request.method, "status_code" to code, "duration" to tookMs)
            error?.let { content["error"] = it }
            manager.reportSingleData("http_request", content, null)
        }
    }
}
