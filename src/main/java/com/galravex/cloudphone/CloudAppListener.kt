/*
 * Handles cloud SDK callbacks for one device. Menu clicks are routed by view id to a restart
 * dialog, a stop flow, or copying deviceName to the clipboard, while messages and payment info go
 * on to SDKCloudPhoneManager. userPhoneId reaches only the restart callback and deviceName only
 * the clipboard. onMenuClick returns true for clicks it consumed, while onMessage and onPayment
 * always return false.
 */
package com.galravex.cloudphone

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View

import com.sq.sdk.cloudgame.CloudSdk
import com.sq.sdk.cloudgame.ICloudSdkListener
import com.galravex.cloudphone.view.RestartDeviceDialogHolder
import com.galravex.cloudphone.view.StopCloudPhoneDialogHolder
import com.galravex.lib.util.GMToastUtils

import app.cloudphone.support.ClickThrottle
import app.cloudphone.support.SdkSession

class CloudAppListener(
    private val userPhoneId: String,
    private val deviceName: String
) :
    ICloudSdkListener {

    override fun onMenuClick(context: Context, v: View?): Boolean {
        // Both the control panel reboot button and restartLayout open the same restart
        // confirmation dialog.
        if (v?.id == R.id.sq_cloudplay_ctrl_panel_btn_reboot || v?.id == R.id.restartLayout) {
            // While ClickThrottle.isBlocked() is true, no dialog opens and the click returns
            // false, so it is not reported as handled.
            if (!ClickThrottle.isBlocked()) {
                val restartDeviceDialogHolder =
                    RestartDeviceDialogHolder(context)
                restartDeviceDialogHolder.dialogHolderClickCallback = (
                    RestartDeviceClickCallback(
                        userPhoneId
                    )
                )
                restartDeviceDialogHolder.show()
                return true
            }
            return false
        } else if (v?.id == R.id.sq_cloudplay_ctrl_panel_btn_exit || v?.id == R.id.backGameLayout) {
            if (!ClickThrottle.isBlocked()) {
                val sharedPreferences =
                    SdkSession.appContext!!.getSharedPreferences("xqhy_cp_SDK", Context.MODE_PRIVATE)
                // State 1 means the game can be left without asking for confirmation
                if (sharedPreferences.getInt("xqhy_check_state", 0) == 1) {
                    // In this branch the session stops and the click is reported with no dialog;
                    // otherwise StopCloudPhoneClickCallback decides once the user answers the
                    // dialog.
                    CloudSdk.getInstance().stop(context)
                    SDKCloudPhoneManager.cloudPhoneConsoleBtnReport("返回游戏")
                } else {
                    val stopCloudPhoneDialogHolder = StopCloudPhoneDialogHolder(context)
                    stopCloudPhoneDialogHolder.dialogHolderClickCallback = (
                        StopCloudPhoneClickCallback(
                            context
                        )
                    )
                    stopCloudPhoneDialogHolder.show()
                }
                return true
            }
            return false
        } else if (v?.id == R.id.cpCopyIc) {
            // This local shadows the context parameter, so the clipboard is reached through the
            // application context from SdkSession.
            val context = SdkSession.appContext
            // With no application context nothing is copied, yet the click is still returned as
            // handled.
            if (context != null) {
                try {
                    val cm =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("data", deviceName)
                    cm.setPrimaryClip(clipData)
                    GMToastUtils.showLength("已成功复制到粘贴板")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return true
        }
        return false
    }

    override fun onMessage(code: Int , message: String?): Boolean {
        // A null message is passed on as an empty string.
        SDKCloudPhoneManager.onHandleMessage(code,message ?: "")
        return false
    }

    override fun onPayment(context: Context, paymentInfo: String?): Boolean {
        SDKCloudPhoneManager.cloudPhoneInitCallback?.payment(paymentInfo)
        return false
    }

}
