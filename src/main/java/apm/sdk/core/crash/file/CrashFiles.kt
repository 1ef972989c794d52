package apm.sdk.core.crash.file

import com.galravex.lib.SDKContextHolder
import xcrash.XCrash
import java.io.File
import java.io.FileFilter

/** The crash logs (files) whose names end with one of the suffixes. */
class CrashFileFilter(private val suffixes: Array<String>) : FileFilter {
    /**
     * Directories never match, whatever their name. An empty suffix array matches nothing.
     */
    override fun accept(file: File) = file.isFile && suffixes.any { file.name.endsWith(it) }
}

/** Oldest first: by modification time, then by name. */
class CrashFileComparator : Comparator<File> {
    /**
     * Files with equal modification times are ordered by name, so the order is total and
     * repeatable.
     */
    override fun compare(a: File, b: File) = compareValuesBy(a, b, File::lastModified, File::getName)
}

object CrashFileCleaner {
    /** Deletes the crash logs with those suffixes from xCrash's log dir. */
    @JvmStatic
    fun clean(suffixes: Array<String>) {
        // listFiles returns null when the directory is missing or unreadable; then nothing
        // happens. A file whose delete fails stays.
        logDir().listFiles(CrashFileFilter(suffixes))?.forEach { it.delete() }
    }

    /** xCrash's log dir, or its default (files/tombstones) when xCrash was not started in this process. */
    private fun logDir(): File =
        XCrash.getLogDir()?.let(::File) ?: File(SDKContextHolder.getApplicationContext().filesDir, "tombstones")
}
