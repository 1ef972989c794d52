/*
 * A request whose base URL and path are fixed by the two constructor strings.
 */
package com.galravex.cloudphone

import app.cloudphone.request.BaseSdkRequest

class SdkH5Request(private val baseUrlValue: String, private val requestUrlValue: String) : BaseSdkRequest() {
    override fun setBaseUrl(): String {
        return baseUrlValue
    }

    override fun setUrl(): String {
        return requestUrlValue
    }
}
