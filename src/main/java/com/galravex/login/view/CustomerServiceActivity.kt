package com.galravex.login.view

import android.app.Activity

/** The customer service page of the floating ball's toolbar. */
class CustomerServiceActivity : WebPageActivity() {
    companion object {
        fun toAct(activity: Activity, url: String?) = activity.openPage(CustomerServiceActivity::class.java, url)
    }
}
