/*
 * A Glide target that sets the loaded drawable as the float button icon and as all three network
 * RTT images of the given FloatUIConfig.
 */
package com.galravex.cloudphone

import android.graphics.drawable.Drawable
import com.sq.sdk.cloudgame.FloatUIConfig
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class FloatIconTarget(private val floatConfig:FloatUIConfig) :
    CustomTarget<Drawable>() {
    /**
     * Nothing is reset when the load is cleared, so the config keeps the last drawable.
     */
    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        floatConfig.floatIconDrawable=resource
        floatConfig.floatBtnNetRTTImgDrawables = arrayOf(resource,resource,resource)
    }
}
