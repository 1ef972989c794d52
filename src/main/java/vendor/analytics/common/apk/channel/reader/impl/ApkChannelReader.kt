package vendor.analytics.common.apk.channel.reader.impl

import vendor.signature.apk.block.exception.ApkSignatureBlockNotFoundException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads what a channel packer wrote into an APK: an entry of the APK Signing Block (the block right
 * before the ZIP central directory: uint64 size, entries of uint64 length + uint32 id + value,
 * uint64 size, "APK Sig Block 42"; all little-endian), or the ZIP comment.
 */
object ApkChannelReader {
    /** The channel of this app's APK, once it has been read. */
    var cachedChannel: String? = null

    private const val MAGIC = "APK Sig Block 42"
    private const val EOCD_SIZE = 22

    fun getApkSigningBlock(apk: File): ByteBuffer = RandomAccessFile(apk, "r").use { f ->
        val cdOffset = read(f, endOfCentralDirectory(f) + 16, 4).int.toLong() and 0xffffffffL
        // 32 bytes is the least room for the 24-byte footer plus the 8-byte leading size.
        if (cdOffset < 32) throw ApkSignatureBlockNotFoundException("no room for an APK signing block")
        val footer = read(f, cdOffset - 24, 24)
        if (String(footer.array(), 8, 16, Charsets.US_ASCII) != MAGIC) {
            throw ApkSignatureBlockNotFoundException("no APK signing block before the central directory")
        }
        val size = footer.getLong(0)
        // size counts everything after the leading uint64, so the block spans size + 8 bytes. For
        // example, size 4088 means 4096 bytes read from cdOffset - 4096.
        if (size < 24 || size + 8 > cdOffset) throw IOException("bad APK signing block size $size")
        val block = read(f, cdOffset - size - 8, (size + 8).toInt())
        if (block.getLong(0) != size) throw IOException("APK signing block sizes differ")
        block
    }

    /** The entries of a signing block by id, each value a view of the block. */
    fun getIdValues(block: ByteBuffer): Map<Int, ByteBuffer> {
        val map = LinkedHashMap<Int, ByteBuffer>()
        val pairs = block.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        // Skip the leading size and stop before the 24-byte footer.
        pairs.position(8)
        val end = pairs.capacity() - 24
        // An entry needs at least 12 bytes: the length (8) and the id (4).
        while (pairs.position() + 12 <= end) {
            val length = pairs.long
            // The length covers the id and the value, so it is at least 4 and may not run into the
            // footer.
            if (length < 4 || length > end - pairs.position()) throw IOException("bad APK signing block entry")
            val id = pairs.int
            val start = pairs.position()
            // Each value shares the block's array with no copy, so the block must be array-backed.
            // slice starts each value at position 0.
            map[id] = ByteBuffer.wrap(block.array(), block.arrayOffset() + start, (length - 4).toInt()).slice()
            pairs.position(start + (length - 4).toInt())
        }
        return map
    }

    /** The ZIP comment as text, or null when it is empty. */
    fun readChannelFromComment(apk: File): String? = RandomAccessFile(apk, "r").use { f ->
        val eocd = endOfCentralDirectory(f)
        // Everything after the 22-byte record is the comment.
        val comment = read(f, eocd + EOCD_SIZE, (f.length() - eocd - EOCD_SIZE).toInt())
        // It is trimmed, so padding or newlines alone count as no comment.
        String(comment.array(), Charsets.UTF_8).trim().ifEmpty { null }
    }

    /** Where the End of Central Directory record starts (it ends with a comment of up to 64 KiB). */
    private fun endOfCentralDirectory(f: RandomAccessFile): Long {
        // A comment holds at most 65535 bytes, so the record lies within the last 22 + 65535
        // bytes. A smaller file is read whole.
        val tailSize = minOf(f.length(), EOCD_SIZE + 0xffffL).toInt()
        val tail = read(f, f.length() - tailSize, tailSize)
        for (i in tailSize - EOCD_SIZE downTo 0) {
            // The signature alone could sit inside a comment. The comment length at offset 20 must
            // reach exactly to the end of the file.
            if (tail.getInt(i) == 0x06054b50 && (tail.getShort(i + 20).toInt() and 0xffff) == tailSize - EOCD_SIZE - i) {
                return f.length() - tailSize + i
            }
        }
        throw IOException("not a ZIP file")
    }

    private fun read(f: RandomAccessFile, offset: Long, length: Int): ByteBuffer {
        val bytes = ByteArray(length)
        f.seek(offset)
        f.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }
}
