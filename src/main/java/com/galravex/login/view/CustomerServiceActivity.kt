package com.galravex.login.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galravex.customerservice.view.CustomerServiceWebView
import com.galravex.login.view

/** The customer service page of the floating ball's toolbar; the chat's file input takes a photo or a picked file. */
class CustomerServiceActivity : WebPageActivity("activity_customer_service") {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when the screen already finished during super.onCreate.
        if (!isFinishing) view<CustomerServiceWebView>("web_view").mContext = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes the camera or picker result to the web view, which feeds it to the chat's file
        // input. Without this the upload never completes.
        view<CustomerServiceWebView>("web_view").onHandleActivityResult(requestCode, resultCode, data)
    }

    companion object {
        fun toAct(activity: Activity, url: String?) = activity.openPage(CustomerServiceActivity::class.java, url)
    }
}
