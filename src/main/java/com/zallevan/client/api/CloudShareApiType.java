package com.zallevan.client.api;

import com.galravex.cloudphone.R;

/** The device-sharing APIs, each with its SQC path resource; CPC takes the lower-case name. */
public enum CloudShareApiType {
    CREATE_SHARE(R.string.api_create_share),
    FINISH_SHARE(R.string.api_finish_share),
    GET_SHARING_LIST(R.string.api_get_sharing_list),
    GET_SHEARED_DEVICES(R.string.api_get_sheared_devices),
    GET_DEVICES_SHARING_LIST(R.string.api_get_devices_sharing_list),
    GET_SHARING_DEVICES(R.string.api_get_sharing_devices),
    SHEARED_DEVICE_OPENSTREAM(R.string.api_sheared_device_openstream),
    SHARE_DEVICES_CHECK_RECONNECT(R.string.api_share_devices_check_reconnect);

    /**
     * This is a string resource id, not the path itself. A Context is needed to resolve it.
     */
    public final int api;

    CloudShareApiType(int api) {
        this.api = api;
    }
}
