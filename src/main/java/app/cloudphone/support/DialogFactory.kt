package app.cloudphone.support

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import com.galravex.cloudphone.R

object DialogFactory {
    /** A dialog in the SDK's dialog style showing [view] in the middle of the screen. */
    fun createCenteredDialog(context: Context, view: View): Dialog {
        val dialog = Dialog(context, R.style.cpSDKCustomDialog)
        dialog.setContentView(view)
        // Gravity is set on the dialog's own window. The dialog comes back unshown.
        dialog.window?.setGravity(Gravity.CENTER)
        return dialog
    }
}
