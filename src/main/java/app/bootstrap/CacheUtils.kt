/*
 * Both public calls walk the internal cache folder, and the external one only while external
 * storage is mounted. Sizes add up file lengths recursively. Clearing deletes everything inside
 * the folders but keeps the folders themselves.
 */
package app.bootstrap

import android.content.Context
import android.os.Environment
import com.meltatec.CPC.MyApplication
import java.io.File
import java.math.BigDecimal

/** The app's cache folders (internal and external): size and clearing. */
object CacheUtils {

    /** Size of both cache folders, as "0K", "12.5KB", "3.2MB", "1.05GB". */
    @JvmStatic
    fun getTotalCacheSize(context: Context?): String {
        // With no context available, the size is reported as "0K".
        val ctx = context ?: MyApplication.getAppContext() ?: return "0K"
        var size = folderSize(ctx.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            size += folderSize(ctx.externalCacheDir)
        }
        return formatSize(size.toDouble())
    }

    @JvmStatic
    fun clearAllCache(context: Context?) {
        val ctx = context ?: MyApplication.getAppContext() ?: return
        deleteContents(ctx.cacheDir)
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            deleteContents(ctx.externalCacheDir)
        }
    }

    private fun folderSize(file: File?): Long {
        if (file == null || !file.exists()) return 0
        if (file.isFile) return file.length()
        var size = 0L
        // A folder whose listing is null, for example an unreadable one, counts as 0 bytes.
        file.listFiles()?.forEach { size += folderSize(it) }
        return size
    }

    private fun deleteContents(dir: File?) {
        dir?.listFiles()?.forEach {
            // A subfolder is emptied before it is deleted, because File.delete does not remove a
            // non-empty directory. Failed deletes are ignored.
            if (it.isDirectory) deleteContents(it)
            it.delete()
        }
    }

    /**
     * Each unit is tried in turn and given two decimals. For example, 1536 bytes gives 1.5 KB,
     * shown as "1.50KB", and anything under 1024 bytes gives "0K".
     */
    private fun formatSize(size: Double): String {
        val kb = size / 1024
        if (kb < 1) return "0K"
        val mb = kb / 1024
        if (mb < 1) return BigDecimal(kb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB"
        val gb = mb / 1024
        if (gb < 1) return BigDecimal(mb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB"
        return BigDecimal(gb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB"
    }
}
