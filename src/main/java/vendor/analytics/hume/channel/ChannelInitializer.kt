package vendor.analytics.hume.channel

import android.content.Context
import vendor.analytics.common.apk.channel.reader.impl.ApkChannelReader
import java.io.File

/**
 * The Hume (Ocean Engine) channel info that the packer wrote into this app's APK, a JSON object
 * such as {"hume_channel_id": "..."}: channelSources[0] from its APK Signing Block entry,
 * channelSources[1] from the ZIP comment when that holds a JSON object; null where there is none.
 */
object ChannelInitializer {
    /** The signing-block entry id of the Hume channel info ("hume"). */
    const val HUME_BLOCK_ID = 0x68756d65

    var initialized = false
    val channelSources = arrayOfNulls<String>(2)

    fun init(context: Context) {
        // With no source dir there is no APK to read, and both sources stay null.
        val apk = File(context.applicationInfo?.sourceDir ?: return)
        if (!apk.isFile) return
        // Each source is read on its own, so an APK with no signing block still gets its comment
        // tried.
        channelSources[0] = try {
            ApkChannelReader.getIdValues(ApkChannelReader.getApkSigningBlock(apk))[HUME_BLOCK_ID]?.let {
                Charsets.UTF_8.decode(it.duplicate()).toString()
            }
        } catch (e: Exception) {
            null
        }
        channelSources[1] = try {
            // Only a comment that begins like a JSON object counts.
            ApkChannelReader.readChannelFromComment(apk)?.takeIf { it.startsWith("{") }
        } catch (e: Exception) {
            null
        }
    }
}
