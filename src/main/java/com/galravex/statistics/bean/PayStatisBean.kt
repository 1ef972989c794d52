package com.galravex.statistics.bean

/** An order as the game reports it to setPrePay and setPayFinish; amount in whole units. */
class PayStatisBean {
    /**
     * Null means the game gave no amount. Whole units only, so 6.5 cannot be given.
     */
    var amount: Int? = null
    var order_id: String? = null
    var channel: String? = null
    var prodid: String? = null
    var prod_name: String? = null
    var role_id: String? = null
    var role_name: String? = null
    var role_level: String? = null
    var job_id: String? = null
    var job_name: String? = null
    var server_id: String? = null
    var server_name: String? = null
    var main_servid: String? = null
    var main_server_name: String? = null
}
