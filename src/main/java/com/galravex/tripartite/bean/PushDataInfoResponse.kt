package com.galravex.tripartite.bean

/**
 * A paid order as the server confirms it (the order-status answer), reported as the purchase:
 * amount in whole yuan as text; action_type 0 = purchase, 1 = TikTok key action (game_addiction).
 */
class PushDataInfoResponse {
    var product_type = ""
    var product_name = ""
    var product_id = ""
    var order = ""
    var payment_channel = ""
    var amount = ""
    var action_type = 0
}
