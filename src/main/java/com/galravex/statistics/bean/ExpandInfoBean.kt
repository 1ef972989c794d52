package com.galravex.statistics.bean

/** The role's latest level, attributes and extra fields (setExpandInfo), sent with later game_duration events. */
class ExpandInfoBean {
    var roleLevel: String? = null
    var roleAtt: String? = null
    /**
     * This holds the game's extra fields as given; values may be null.
     */
    var expandInfo: Map<String, Any?>? = null
}
