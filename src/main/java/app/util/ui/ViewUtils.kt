/*
 * Adds a click listener that ignores repeated clicks, plus lookups of string resources by name
 * through ProxyUtils.
 */
package app.util.ui

import android.content.Context
import android.view.View
import com.galravex.lib.util.ProxyUtils

/**
 * This timestamp is shared by every view using setOnSafeClickListener, so a click on one view also
 * blocks other views for 500 ms.
 */
private var lastClickTime: Long = 0

/**
 * 封装一个点击事件扩展函数，避免重复点击
 */
fun View.setOnSafeClickListener(block: () -> Unit) {
    setOnClickListener {
        handleSafeClick(block)
    }
}

private fun handleSafeClick(block: () -> Unit) {
    // For example, if a click is accepted at 1000 ms, one at 1500 ms is dropped and one at 1501 ms
    // runs.
    if (System.currentTimeMillis() - lastClickTime > 500) {
        lastClickTime = System.currentTimeMillis()
        block()
    }
}

fun getStringByName(context: Context, name: String): String {
    val stringResId: Int = ProxyUtils.getString(context, name)
    return context.getString(stringResId)
}

/** The same lookup in the extension form, `context.getStringByName(name)`. */
@JvmName("getStringByNameOf")
fun Context.getStringByName(name: String): String = getStringByName(this, name)
