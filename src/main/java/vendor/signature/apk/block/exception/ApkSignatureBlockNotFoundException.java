package vendor.signature.apk.block.exception;

/** The APK has no APK Signing Block (it is signed with the v1 scheme only, or not an APK). */
public class ApkSignatureBlockNotFoundException extends Exception {
    /**
     * Thrown when no block is found. A block that is found but malformed raises IOException
     * instead.
     */
    public ApkSignatureBlockNotFoundException(String message) {
        super(message);
    }
}
