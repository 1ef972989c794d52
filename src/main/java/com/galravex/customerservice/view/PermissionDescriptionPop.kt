/*
 * Inflates its layout once and reuses a single popup. Each showPopWindow rewrites the title and
 * description and shows the bar if it is hidden; dismiss hides it.
 */
package com.galravex.customerservice.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.galravex.lib.util.ProxyUtils

/** A bar at the top of the screen that says what a permission being asked for is used for. */
class PermissionDescriptionPop(private val activity: Activity) {
    private val view = LayoutInflater.from(activity).inflate(ProxyUtils.getLayout(activity, "xqhy_permission_description_pop"), null)
    private val popup = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun showPopWindow(title: String, desc: String) {
        // A finishing activity's window may be gone, so the call is skipped.
        if (activity.isFinishing) return
        // Views and strings are looked up by name through ProxyUtils, and the permission's title
        // fills the format string's argument. A missing view leaves its text unset.
        view.findViewById<TextView>(ProxyUtils.getControl(activity, "tv_permission_title"))?.text =
                activity.getString(ProxyUtils.getString(activity, "xqhy_permission_pop_title"), title)
        view.findViewById<TextView>(ProxyUtils.getControl(activity, "tv_permission_desc"))?.text = desc
        // When the bar is already showing, only its texts change, so repeated calls don't stack
        // popups.
        if (!popup.isShowing) popup.showAtLocation(activity.window.decorView, Gravity.TOP, 0, 0)
    }

    fun dismiss() {
        if (popup.isShowing) popup.dismiss()
    }
}
