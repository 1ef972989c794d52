package com.galravex.login.view

import android.app.Activity

/** The gift bag page of the floating ball's toolbar. */
class GiftBagActivity : WebPageActivity() {
    companion object {
        /**
         * Uses WebPageActivity's default layout, unlike the customer service page.
         */
        fun toAct(activity: Activity, url: String?) = activity.openPage(GiftBagActivity::class.java, url)
    }
}
