package app.pay.alipay

/** Alipay's payV2 answer: resultStatus ("9000" = paid), result (the signed reply) and memo. */
class AlipayResult(rawResult: MutableMap<String, String>) {
    /**
     * A missing key becomes an empty string, so these are never null.
     */
    val resultStatus: String = rawResult["resultStatus"].orEmpty()
    val result: String = rawResult["result"].orEmpty()
    val memo: String = rawResult["memo"].orEmpty()

    /**
     * The braces are literal text in the output.
     */
    override fun toString(): String = "resultStatus={$resultStatus};memo={$memo};result={$result}"
}
