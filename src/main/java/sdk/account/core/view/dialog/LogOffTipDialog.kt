package sdk.account.core.view.dialog

import android.app.Activity
import android.app.AlertDialog

/**
 * The notice that the account's deletion is pending, with the choice to take it back (listener)
 * or to leave it as it is.
 */
class LogOffTipDialog(private val activity: Activity) {

    fun interface Listener {
        fun onRevoke()
    }

    /**
     * It is read when the button is tapped, so it may be set after showMessage.
     */
    var listener: Listener? = null

    /**
     * Each call builds a new dialog. The leave-it button has no listener and only closes it.
     */
    fun showMessage(msg: String) {
        AlertDialog.Builder(activity)
            .setTitle("账号注销中")
            .setMessage(msg)
            .setPositiveButton("撤销注销") { _, _ -> listener?.onRevoke() }
            .setNegativeButton("知道了", null)
            .show()
    }
}
