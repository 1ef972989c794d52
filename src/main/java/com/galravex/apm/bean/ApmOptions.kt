package com.galravex.apm.bean

/** The game's user and server, carried by every APM event. */
class ApmOptions(@JvmField val userId: String?, @JvmField val serverId: String?)
