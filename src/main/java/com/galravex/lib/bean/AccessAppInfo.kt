/*
 * Describes the host app by name, box id and duration-report flag. is996Box decides whether
 * setUserAgent sends the preset agent. The JvmName on the getter avoids a JVM signature clash with
 * isReportDuration(). The two-argument constructor leaves boxId empty.
 */
package com.galravex.lib.bean

class AccessAppInfo {
    /** 接入应用名称 **/
    var name: Name = Name.DEFAULT

    /** 应用分配的box_id **/
    var boxId: String = ""

    /** 是否报告时长（默认上报） **/
    @get:JvmName("reportDuration")
    var isReportDuration: Boolean = true

    /** The flag in the call form the statistics code uses. */
    fun isReportDuration() = isReportDuration

    constructor(name: Name, boxId: String, isReportDuration: Boolean) : this(name, isReportDuration) {
        this.boxId = boxId
    }

    constructor(name: Name, isReportDuration: Boolean) {
        this.name = name
        this.isReportDuration = isReportDuration
    }

    constructor()

    fun is996Box() = name == Name.BOX_996

    enum class Name(val value: String) {
        BOX_996("996Box"),
        DEFAULT("default");
    }
}
