/*
 * Asks for the microphone permission, plus the camera for video calls, as one suspending call that
 * returns whether every needed permission is granted. The request checks current grants first, and
 * if any are missing it registers a one-off result launcher under a random key and a lifecycle
 * observer, then launches the system prompt. The callback resumes with a fresh grant check, and
 * the observer cancels the wait if the activity is destroyed. The finally block unregisters both
 * whatever the outcome.
 */
package app.call

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object CallPermissions {

    /**
     * An empty array yields true, since all over no elements is true.
     */
    fun hasPermissions(permissions: Array<String>, activity: ComponentActivity): Boolean {
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    suspend fun request(activity: ComponentActivity, callType: String): Boolean {
        // Any other callType, including unknown values, asks only for audio.
        val permissions = if (callType == "video") {
            arrayOf(
                "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA"
            )
        } else {
            arrayOf("android.permission.RECORD_AUDIO")
        }
        // Returning here means no launcher or observer is ever registered.
        if (hasPermissions(permissions, activity)) {
            return true
        }
        // These are kept outside the suspending block so the finally block can release whatever
        // was set up, even if cancellation hits midway.
        var launcher: ActivityResultLauncher<Array<String>>? = null
        var lifecycleObserver: LifecycleEventObserver? = null
        return try {
            // Resumes with true or false from the callback, or throws CancellationException on
            // destroy or caller cancellation.
            suspendCancellableCoroutine { continuation ->
                launcher = activity.activityResultRegistry.register(
                    "onevone_permissions_${UUID.randomUUID()}",
                    ActivityResultContracts.RequestMultiplePermissions(),
                    PermissionResultCallback(continuation, permissions, activity)
                )
                val observer = PermissionLifecycleObserver(continuation)
                lifecycleObserver = observer
                activity.lifecycle.addObserver(observer)
                // The observer is added before launching, so a destroy during the prompt ends the
                // wait.
                launcher!!.launch(permissions)
            }
        } finally {
            // Always release the launcher and observer, whether granted, denied or cancelled
            launcher?.unregister()
            lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
        }
    }

    private class PermissionResultCallback(
        private val continuation: CancellableContinuation<Boolean>,
        private val permissions: Array<String>,
        private val activity: ComponentActivity
    ) : ActivityResultCallback<Map<String, @JvmSuppressWildcards Boolean>> {
        override fun onActivityResult(result: Map<String, Boolean>) {
            // The result map is ignored; the current grant state is checked again
            if (continuation.isActive) {
                // Resumes only while still active, so nothing is resumed after the observer has
                // cancelled.
                continuation.resume(hasPermissions(permissions, activity))
            }
        }
    }

    private class PermissionLifecycleObserver(
        private val continuation: CancellableContinuation<Boolean>
    ) : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // Other lifecycle events, such as ON_STOP while the prompt is shown, are ignored.
            if (event == Lifecycle.Event.ON_DESTROY && continuation.isActive) {
                continuation.cancel()
            }
        }
    }
}
