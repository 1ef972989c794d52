package com.galravex.cloudphone.util

import android.net.Uri

/** The SDK server's addresses and the cloud phone H5 page's. */
object CloudPhoneUrlConstant {
    /** Where the SDK's requests go (with a trailing slash); a host game or test may point it elsewhere. */
    @JvmField
    var baseUrl = "https://cloudphone-api.galravex.example/"

    /** Tried in order, in place of [baseUrl], when it can't be reached. */
    @JvmField
    var standbyUrls: List<String> = emptyList()

    /** The cloud phone H5 page of the login answer. */
    var h5Url: String? = null

    /** The Referer header and cookie the H5 server expects: the page's origin. */
    val referer: Lazy<String>
        get() = lazyOf(Uri.parse(h5Url ?: baseUrl).let { "${it.scheme}://${it.authority}/" })
}
