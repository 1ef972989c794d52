// Stand-in for the Huawei RTSA SDK's event handler interface (the SDK ships with its native
// libraries and is not served); IHRTSAEngine only hands it to the native engine.
package com.huawei.rtsa;

public interface IHRTSAEventHandler {
}
