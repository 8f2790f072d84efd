package app.snapshot

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import android.view.Window
import bridge.NavigationMode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SnapshotRulesTest {
    /** A copier whose copies never answer. */
    private object Silent : WindowSnapshotCapture.Copier {
        override fun copySurface(view: SurfaceView, bitmap: Bitmap, done: (Int) -> Unit) = Unit
        override fun copyWindow(window: Window, bitmap: Bitmap, done: (Int) -> Unit) = Unit
    }

    @Test
    fun aCaptureTimesOutOrIsCancelled() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val capture = WindowSnapshotCapture(Silent, Handler(Looper.getMainLooper()))
        var result: Any? = "pending"
        capture.captureWindow(activity.window) { result = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull("a copy that never answers ends with no snapshot", result)
        var cancelled: Any? = "pending"
        val cancel = capture.captureWindow(activity.window) { cancelled = it }
        cancel.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("pending", cancelled)
    }

    @Test
    fun embedPolicyAndReturnPoint() {
        val policy = EmbedPolicy.instance
        assertFalse(policy.requiresFullPage(false, NavigationMode.TOP_TABS, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(policy.requiresFullPage(true, NavigationMode.TOP_TABS, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(policy.requiresFullPage(false, NavigationMode.BOTTOM_TABS, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(policy.requiresFullPage(false, NavigationMode.TOP_TABS, EmbedMode.TOP_TABS, PageLevel.PRIMARY))
        assertTrue(policy.requiresFullPage(false, NavigationMode.TOP_TABS, EmbedMode.BOTTOM_TABS, PageLevel.SECONDARY))
        val point = HostSecondaryReturnPoint(2, "https://h5.test/#/", "profile")
        assertEquals(-3, point.remainingSteps(5, "https://h5.test/#/"))
        assertEquals(0, point.remainingSteps(2, "https://h5.test/#/"))
        assertNull(point.remainingSteps(1, "https://h5.test/#/"))
        assertNull(point.remainingSteps(5, "https://h5.test/#/other"))
        assertNull(HostSecondaryReturnPoint(-1, "u", "p").remainingSteps(0, "u"))
    }
}
