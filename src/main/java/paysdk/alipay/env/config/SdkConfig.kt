package paysdk.alipay.env.config

import com.alipay.sdk.app.EnvUtils

/** The Alipay SDK's environment: setting current switches the SDK to it. */
object SdkConfig {
    enum class Environment { ONLINE, SANDBOX }

    var current: Environment = Environment.ONLINE
        set(value) {
            // The field is stored first. The SDK is switched on every set, even to the same value.
            field = value
            EnvUtils.setEnv(if (value == Environment.SANDBOX) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
        }
}
