package com.galravex.cloudphone

// The classes SDKCloudPhoneManager calls under other names.
internal typealias InitResultCallback = LoginCallback
internal typealias SdkInitListener = CloudSdkInitListener
typealias FloatIconRequestListener = FloatIconTarget
typealias StartListener = CloudAppListener
internal typealias ConfigureInitListener = SdkConfigureCallback
typealias H5PostRequest = SdkH5Request
