package com.galravex.pay.bean

/**
 * The data of the pay server's orderCreate and postback answers; which fields are set depends on
 * the pay way.
 */
class PayResponseBean {
    var order_no: String? = null
    /** postback: "success" once paid, "fail" while not. */
    var status: String? = null
    var ext: String? = null
    /** The pay data handed to the billing SDK; a page URL for the union WeChat way (24). */
    var order: String? = null
    /** WeChat H5 (2): the cashier page and the Referer it must be loaded with. */
    var MWeb_url: String? = null
    var referer: String? = null
    /** Code pay: the QR code as a base64 PNG and its validity in seconds. */
    var qr_img: String? = null
    /**
     * This holds seconds as text. The countdown takes milliseconds, so "300" becomes 300 000.
     */
    var expire_time: String? = null
}
