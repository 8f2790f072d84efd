package bridge

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zb.live.sdk.CustomerServiceActivity
import com.zb.live.sdk.LiveSDK

/** What the page asks the host app to do: open pages, copy text, pick media. */
class HostActions(private val context: Context) {
    /** Opens the pay page in the browser. */
    fun openPayUrl(url: String) {
        require(url.startsWith("https://") || url.startsWith("http://")) { "invalid pay url" }
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun openUrl(url: String): Boolean {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return false
        return runCatching { start(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess
    }

    fun openCustomerService(url: String) =
        start(Intent(context, CustomerServiceActivity::class.java).putExtra(CustomerServiceActivity.EXTRA_URL, url))

    fun copyText(text: String, label: String): Boolean {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        return true
    }

    /** The container's picker (mime type, then (path, error)); null without a container. */
    fun mediaPicker(): ((String, (String?, String?) -> Unit) -> Unit)? =
        LiveSDK.currentContainer()?.let { container -> container::pickMedia }

    fun pickImage(done: (String?, String?) -> Unit) {
        val picker = mediaPicker() ?: return done(null, "picker unavailable")
        picker("image/*", done)
    }

    private fun start(intent: Intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
