package com.galravex.cloudphone

/** The cloud phone SDK's own app on the statistics backend, and its business channel on the cloud service. */
object AppConstant {
    /**
     * The _REL and _RELEASE values serve production; the unsuffixed and _TEST values serve the
     * test environment.
     */
    const val BUSINESS_CHANNEL_CODE_REL = "cloudphone_sdk"
    const val BUSINESS_CHANNEL_CODE_TEST = "cloudphone_sdk_test"
    const val appId_RELEASE = "cloudphone_sdk"
    const val appKey_RELEASE = "cloudphone_sdk_key"
    const val appId = "cloudphone_sdk_test"
    const val appKey = "cloudphone_sdk_test_key"
}
