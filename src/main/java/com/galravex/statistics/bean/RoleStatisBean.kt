package com.galravex.statistics.bean

/**
 * The game's server, role and task, as the game fills it for enterGame, setCreateRole and
 * setRoleTask; role_level, role_att and expandInfo are also updated by setExpandInfo for the
 * duration reports.
 */
class RoleStatisBean {
    var server_id: String? = null
    var server_name: String? = null
    var main_servid: String? = null
    var main_server_name: String? = null
    var job_id: String? = null
    var job_name: String? = null
    var role_id: String? = null
    var role_name: String? = null
    /**
     * Levels are text, such as "35". setExpandInfo overwrites this, role_att and expandInfo; the
     * other fields stay as the game set them.
     */
    var role_level: String? = null
    var role_att: String? = null
    var task_id: String? = null
    var task_name: String? = null
    var expandInfo: Map<String, Any?>? = null
}
