package media

import java.io.File
import java.net.URLConnection

/**
 * A file ready to upload: a copy in the cache dir named for its purpose (the picked file may go
 * away while it uploads) and its mime type.
 */
object UploadFilePreparer {
    class Prepared(val file: File, val mimeType: String, val isTemporary: Boolean)

    fun prepare(source: File, purpose: String, cacheDir: File): Prepared {
        val dir = File(cacheDir, "upload").apply { mkdirs() }
        val copy = File(dir, "${purpose}_${System.currentTimeMillis()}_${source.name}")
        source.copyTo(copy, overwrite = true)
        val mime = URLConnection.guessContentTypeFromName(source.name) ?: "application/octet-stream"
        return Prepared(copy, mime, true)
    }
}
