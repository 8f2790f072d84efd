/*
 * Shows one LiveContainerFragment full screen, built from the launch intent's extras, and offers
 * back presses to the SDK first.
 */
package com.zb.live.sdk

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/** Full-screen live container: one LiveContainerFragment in the content view. */
class LiveContainerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance already has its fragment back, so a second add would stack another
        // container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, LiveContainerFragment().apply { arguments = intent.extras })
                .commitNow()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!LiveSDK.handleBack()) super.onBackPressed()
    }
}
