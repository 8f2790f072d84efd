/*
 * Checks that ClientContext.mainDispatcher resumes coroutines on the main looper. Under
 * Robolectric the main looper is paused, so the launched block has not run right after launch and
 * runs only when idle() drains the looper. createHandler is checked to bind the looper it is
 * given.
 */
package mainthread

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientContextTest {
    @Test
    fun resumesOnTheMainLooper() {
        var ranOn: Looper? = null
        CoroutineScope(ClientContext.mainDispatcher!!).launch { ranOn = Looper.myLooper() }
        assertEquals(null, ranOn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), ranOn)
        assertTrue(ClientContext.createHandler(Looper.getMainLooper(), false).looper == Looper.getMainLooper())
    }
}
