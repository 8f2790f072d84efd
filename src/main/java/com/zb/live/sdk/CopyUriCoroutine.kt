/*
 * Copies a URI into the fragment's cache, then hands the result to a two-argument callback on the
 * main thread.
 */
package com.zb.live.sdk

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyUriAndReport(
    fragment: LiveContainerFragment,
    uri: Uri,
    callback: (String?, String?) -> Unit
) {
    // Exceptions and null or blank paths all end in the error branch.
    val localPath = runCatching { fragment.copyUriToCache(uri) }.getOrNull()
    withContext(Dispatchers.Main) {
        if (!localPath.isNullOrBlank()) {
            callback(localPath, null)
        } else {
            callback(null, "copy failed")
        }
    }
}
