package apm.sdk.core.crash

import apm.upload.StsTokenUploader

/** The crash-log upload's helper, one per process (ApmLogHelper.INSTANCE.helper). */
class ApmLogHelper {
    /** Fetches new credentials when the crash upload is refused. */
    @JvmField
    val uploader = StsTokenUploader()

    /**
     * INSTANCE is one Holder created with the companion object, so every caller shares one helper
     * and one uploader.
     */
    class Holder {
        @JvmField
        val helper = ApmLogHelper()
    }

    companion object {
        @JvmField
        val INSTANCE = Holder()
    }
}
