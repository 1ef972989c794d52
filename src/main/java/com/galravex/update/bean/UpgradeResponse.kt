package com.galravex.update.bean

import java.io.Serializable

/**
 * The update the server offers the game (the "upgrade" of the app policy at init), shown by
 * ForceUpdateActivity: status 1 = optional (may be cancelled), anything else = forced.
 */
class UpgradeResponse : Serializable {
    var version: String? = null
    var updateContent: String? = null
    var status: Int = 0
    var downloadUrl: String? = null
}
