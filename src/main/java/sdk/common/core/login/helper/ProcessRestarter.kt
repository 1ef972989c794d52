package sdk.common.core.login.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process
import com.galravex.login.view.VerifitionActivity
import com.netease.nis.quicklogin.helper.UnifyUiConfig

/**
 * The login module's process-level steps: the one-click login's look, the phone-binding prompt,
 * the saved login, and quitting the game (the floating ball's toolbar calls exitApp).
 */
object ProcessRestarter {

    fun getUnifyUiConfig(context: Context): UnifyUiConfig =
        UnifyUiConfig.Builder().setNavigationTitle("一键登录").build(context)

    /** The game asks for a bound phone: the phone-binding screen (VerifitionActivity with no mobile). */
    fun showBindPhone(context: Context) {
        val intent = Intent(context, VerifitionActivity::class.java)
        // Starting from a non-activity context needs a new task, or startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * Turns on auto login for the saved account: when both are there, the login screen fills in
     * the saved password too, so one tap logs in again.
     */
    fun autoLogin(context: Context, password: String, account: String) {
        // commit writes before returning. The flag is true only when both values are non-empty, so
        // an empty password turns auto login off.
        context.getSharedPreferences("sp_account", Context.MODE_PRIVATE).edit()
            .putBoolean("auto_login", password.isNotEmpty() && account.isNotEmpty()).commit()
    }

    /** Quits the game: closes its screens and ends the process. */
    @JvmStatic
    fun exitApp(activity: Activity) {
        activity.finishAffinity()
        // finishAffinity only closes the screens. The kill then ends the process, with no later
        // callbacks guaranteed.
        Process.killProcess(Process.myPid())
    }
}
