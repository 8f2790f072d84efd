/*
 * The screen takes its call from a static handoff slot that open fills before starting the
 * activity, and onCreate empties that slot, so a launch without a fresh call finishes at once.
 * After building the views, onCreate binds the session to an Agora-backed engine and to render,
 * and starts the call only once the permission request returns true. Each state the session pushes
 * goes through render, which lays out the video, drives the tones and schedules a single delayed
 * finish on an ended state. onDestroy disposes the session and clears the weak current reference
 * only while it still points here.
 */
package com.zb.live.sdk.onevone

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.TextureView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.call.CallDataUtils
import app.call.CallPermissions
import app.call.CallSession
import app.call.HangupTonePlayer
import app.call.RawAudioPlayer
import app.call.VideoLayout
import app.logging.Logger
import app.rtc.AgoraCallSession
import bridge.SdkRuntime
import com.zb.live.sdk.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The one-to-one call screen: asks for the microphone (and camera for video), starts the call,
 * shows the peer and the local preview, plays the ringback and hangup tones, and closes at the end.
 */
class OnevoneCallActivity : FragmentActivity() {
    private val scope = MainScope()
    private var session: CallSession? = null
    private lateinit var root: FrameLayout
    private lateinit var remote: TextureView
    private lateinit var local: TextureView
    private lateinit var status: TextView
    private lateinit var tones: HangupTonePlayer
    /**
     * Last state given to render; the toggle buttons read it to send the opposite of the current
     * muted, camera and speaker flags.
     */
    private var state = JSONObject()
    /**
     * Set on the first ended state so that later renders post no second finish.
     */
    private var closing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taking the call and then clearing the slot means a recreated or relaunched screen
        // without a new open finds null and finishes.
        val call = pending
        pending = null
        if (call == null) return finish()
        session = call
        // Weak, so the companion doesn't keep a destroyed screen alive; onCallEvent and exit reach
        // the screen through it.
        current = WeakReference(this)
        val kind = intent.getStringExtra(EXTRA_KIND) ?: "voice"
        buildViews()
        val onError: (Exception) -> Unit = { Logger.warn(TAG, "call tone failed", it) }
        tones = HangupTonePlayer(
            { RawAudioPlayer(this, R.raw.call_ringback, true, onError) },
            { RawAudioPlayer(this, R.raw.call_hangup, false, onError) },
            onError,
        )
        tones.setEnabled(true)
        // The factory receives the session as owner and routes the engine's connection, peer,
        // refresh, hang-up and camera-off reports back to it; render gets each new state.
        call.updateCallbacks({ owner ->
            AgoraCallSession(
                this, SdkRuntime.rtc(), remote, local,
                owner::reportConnection, owner::setPeerPresent, owner::refresh, owner::hangUp,
                { event, fields -> Logger.log(TAG, "$event $fields") }, owner::setPeerCameraOff,
            )
        }, ::render)
        // The request runs on the main scope; a denial marks the call instead of starting it, and
        // onDestroy's cancel stops a request still waiting.
        scope.launch {
            if (CallPermissions.request(this@OnevoneCallActivity, kind)) call.start() else call.markPermissionDenied()
        }
    }

    private fun buildViews() {
        root = FrameLayout(this)
        remote = TextureView(this)
        local = TextureView(this)
        status = TextView(this).apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER }
        root.addView(remote, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The local preview is a 120 by 160 dp box in the top end corner over the full-screen
        // remote view.
        root.addView(local, FrameLayout.LayoutParams(dp(120), dp(160), Gravity.TOP or Gravity.END))
        root.addView(status, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
        val controls = LinearLayout(this).apply { gravity = Gravity.CENTER }
        listOf(
            R.string.call_mute to { control("mute", !state.optBoolean("muted")) },
            R.string.call_camera to { control("camera", !state.optBoolean("camera")) },
            R.string.call_speaker to { control("speaker", !state.optBoolean("speaker", true)) },
            R.string.call_switch_camera to { control("switchCamera", true) },
            R.string.call_hang_up to { session?.hangUp("已挂断") },
        ).forEach { (label, action) ->
            controls.addView(Button(this).apply { setText(label); setOnClickListener { action() } })
        }
        root.addView(controls, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
    }

    private fun control(action: String, enabled: Boolean) {
        // A failing control leaves the call running and shows the exception message in the status
        // line.
        runCatching { session?.control(action, enabled) }.onFailure { status.text = it.message }
    }

    private fun render(next: JSONObject) {
        state = next
        VideoLayout.applyLayout(root, remote, local, next)
        // An error text takes the status line; otherwise the peer's nickname shows, and with both
        // blank the line is empty.
        status.text = next.optString("error").ifBlank { next.optString("peer_nickname") }
        tones.onPhaseChanged(next.optString("phase"), next.optBoolean("ending"))
        // Either a status listed in CallDataUtils.endedStatuses or a failed phase counts as the
        // end.
        val ended = CallDataUtils.endedStatuses.contains(next.optString("status")) || next.optString("phase") == "failed"
        if (ended && !closing) {
            closing = true
            // The finish runs 1,500 ms later on root's handler, so the last state stays on screen
            // for that long.
            root.postDelayed({ finish() }, CLOSE_DELAY_MS)
        }
    }

    /**
     * Converts dp to pixels, truncating; for example 120 dp at density 2.75 gives 330 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        scope.cancel()
        session?.dispose()
        session = null
        // tones is unset when onCreate finished early for a missing call.
        if (::tones.isInitialized) tones.destroy()
        // The identity check leaves a newer screen registered if it was created before this one is
        // destroyed.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "OnevoneCall"
        private const val EXTRA_KIND = "kind"
        private const val CLOSE_DELAY_MS = 1_500L
        private var pending: CallSession? = null
        private var current: WeakReference<OnevoneCallActivity>? = null

        /** Shows the call screen for a prepared call. */
        internal fun open(context: Context, call: CallSession, kind: String) {
            // A call still waiting for its screen is disposed before it is replaced, so only the
            // latest open is shown.
            pending?.dispose()
            pending = call
            // FLAG_ACTIVITY_NEW_TASK lets a context that isn't an activity start the screen.
            context.startActivity(
                Intent(context, OnevoneCallActivity::class.java)
                    .putExtra(EXTRA_KIND, kind)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

        /** An IM event of a call: the screen's call checks its state with the server. */
        internal fun onCallEvent(callId: String) {
            // With no live screen, or after its session was disposed and cleared, the event does
            // nothing.
            current?.get()?.session?.refresh()
        }

        /** Leaves the call screen (a call not yet shown is dropped). */
        @JvmStatic
        fun exit() {
            // Clearing pending first makes a screen that is launched but not yet created finish in
            // onCreate for lack of a call.
            pending?.dispose()
            pending = null
            current?.get()?.finish()
        }
    }
}
