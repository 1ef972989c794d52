package com.galravex.pay.bean

/** One pay way the server offers for the order: its type (1, 2, 5, 6, 12, 22, 24) and name. */
class PayListBean {
    /**
     * The type is 0 when the server sends none; 0 is not among the offered types.
     */
    var pay_type: Int = 0
    var name: String? = null
}
