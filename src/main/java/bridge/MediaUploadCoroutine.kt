/*
 * Uploads a local file for a given purpose and hands the server's JSON reply to the callback. The
 * file first goes through UploadFilePreparer using the app cache directory, and the prepared file
 * is what gets uploaded. Any failure is logged and mapped to an HTTP-style code, and a temporary
 * prepared file is removed in every outcome.
 */
package bridge

import app.chat.ApiException
import java.io.File
import app.logging.Logger
import media.UploadFilePreparer
import org.json.JSONObject
import app.h5.H5Info

internal class MediaUploadCoroutine(
    private val filePath: String,
    private val purpose: String,
    private val h5Info: H5Info?,
    private val callback: (code: Int, msg: String, data: JSONObject?) -> Unit,
    private val dispatcher: BridgeDispatcher,
) {

    /** 上传本地文件并回传服务器响应；准备阶段生成的临时文件在结束后删除。 */
    suspend fun run() {
        // Declared outside the try so the finally block can see it.
        var tempPreparedFile: File? = null
        try {
            val source = File(filePath)
            // Directories are rejected too, with code 400 before any preparation.
            if (!source.exists() || !source.isFile) {
                callback(400, "file not found", null)
                return
            }
            val prepared = UploadFilePreparer.prepare(
                source,
                purpose,
                dispatcher.runtime.requireAppContext().cacheDir,
            )
            // Only temporary files are tracked, so the caller's source file is never deleted.
            if (prepared.isTemporary) tempPreparedFile = prepared.file
            val response = dispatcher.runtime.account().uploadFile(
                prepared.file,
                purpose,
                prepared.mimeType,
                h5Info,
            )
            val path = response.optString("path")
            // A blank path throws IllegalStateException, which is not an ApiException and
            // therefore reaches the callback as 500.
            if (path.isBlank()) error("upload response missing path")
            callback(0, "success", response)
        } catch (error: Throwable) {
            Logger.error("BridgeDispatcher", "media_upload failed", error)
            // ApiException codes outside 400..599, and all other errors, are reported as 500.
            val code = (error as? ApiException)?.code?.takeIf { it in 400..599 } ?: 500
            // For example, an ApiException with code 404 is passed through as 404, and a null
            // message becomes "upload failed".
            callback(code, error.message ?: "upload failed", null)
        } finally {
            // Runs after success, failure and the early "file not found" return alike.
            tempPreparedFile?.delete()
        }
    }

}
