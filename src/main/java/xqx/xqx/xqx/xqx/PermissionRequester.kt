/*
 * Runs a runtime permission request through a separate activity and hands the answer back to the
 * caller's callback. request narrows the given permissions to those not yet granted, stores the
 * callback under a fresh id and starts PermissionRequestActivity with the id and the missing
 * permissions as extras. The activity asks the system and passes the result to answer, which
 * removes the callback by that id, so each id is answered at most once.
 */
package xqx.xqx.xqx.xqx

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Runtime permissions: request asks for those of the given permissions the app lacks (through
 * PermissionRequestActivity, which gets the system's answer) and answers the callback once.
 */
object PermissionRequester {
    interface Callback {
        fun onGranted()
        fun onDenied(denied: List<String>)
    }

    internal const val EXTRA_ID = "xqz_request_id"
    internal const val EXTRA_PERMISSIONS = "xqz_permissions"
    /**
     * Callbacks wait here between request and answer; only answer removes an entry.
     */
    private val pending = HashMap<Int, Callback>()
    private var nextId = 0

    fun request(activity: Activity?, callback: Callback, vararg permissions: String) {
        if (activity == null) {
            callback.onDenied(permissions.toList())
            return
        }
        // Below API 23 this condition is false for every permission, so nothing counts as missing
        // and onGranted is called at once.
        val missing = permissions.filter {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback.onGranted()
            return
        }
        val id = ++nextId
        pending[id] = callback
        activity.startActivity(Intent(activity, PermissionRequestActivity::class.java)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_PERMISSIONS, missing.toTypedArray()))
    }

    internal fun answer(id: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = pending.remove(id) ?: return
        // A permission without a matching grant result counts as denied; an empty permissions
        // array ends in onDenied with an empty list.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isNotEmpty() && denied.isEmpty()) callback.onGranted() else callback.onDenied(denied)
    }
}

/** A see-through screen that asks the system for PermissionRequester's permissions and hands back the answer. */
class PermissionRequestActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent.getStringArrayExtra(PermissionRequester.EXTRA_PERMISSIONS)
        // Without the permissions extra the activity answers at once with empty arrays, which
        // answer turns into onDenied.
        if (permissions == null) {
            onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        } else if (savedInstanceState == null) {
            requestPermissions(permissions, 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The id defaults to 0, which request never hands out because ids start at 1, so such an
        // answer finds no callback.
        PermissionRequester.answer(intent.getIntExtra(PermissionRequester.EXTRA_ID, 0), permissions, grantResults)
        finish()
    }
}
