package apm.sdk.core.report.filter

import com.galravex.apm.ApmManager
import kotlin.random.Random

/**
 * Which http_request events are reported: every failed call (no answer, or a status outside 2xx
 * and 3xx), and of the others the sample (in per cent) the server's policy sets.
 */
object ReportFilterUtil {
    /**
     * With rate 10, nextInt(100) gives 0..99, so about one in ten 2xx/3xx calls is kept. Rate 0
     * keeps none.
     */
    fun isReport(statusCode: Int): Boolean = statusCode !in 200..399 || Random.nextInt(100) < ApmManager.netSampleRate()
}
