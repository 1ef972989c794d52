package com.galravex.pay.bean

import java.io.Serializable

/**
 * The game's purchase request for GMPayManager.getPayGame: price, role and server are required
 * (non-empty), the rest is passed to the pay server as given. Serializable, as it travels to the
 * pay screens as the "payBean" extra.
 */
class PayBean : Serializable {
    var game_id: String? = null
    var main_servid: String? = null
    var main_server_name: String? = null
    /**
     * The required fields default to empty, not null. price must also be non-empty for getPayGame.
     */
    var server_id: String = ""
    var server_name: String = ""
    var role_id: String = ""
    var role_name: String = ""
    var role_level: String? = null
    var job_id: String? = null
    var job_name: String? = null
    /** The game's own order number. */
    var trade_no: String? = null
    /** The amount in yuan. */
    var price: String = ""
    var props_name: String? = null
    var prodid: String? = null
    /** The game's pass-through data, returned to the game server with the payment notice. */
    var payplatform2cp: String? = null
    /** The logged-in user's uid. */
    var userId: String? = null
}
