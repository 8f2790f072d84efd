/*
 * Routes audio output through two injected setters and reports each attempt to a diagnostic
 * callback with its method name, speaker flag, result code and the joined flag. Before joining,
 * the speaker preference is only stored; enableSpeakerphone sets joined and applies the stored
 * preference once through setCurrent. restoreDefaultRoute clears joined and applies the preference
 * through setDefault. The joined and speaker fields are shared by all of these methods, so call
 * order decides which setter runs and when.
 */
package app.rtc;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.MapsKt;

public final class AudioRouteController {
	public final Function1<Boolean, Integer> setDefault;

	public final Function1<Boolean, Integer> setCurrent;

	public final Function2<String, Map<String, ? extends Object>, Unit> diagnostic;

	public boolean joined;

	public boolean speaker;

	public AudioRouteController(Function1<? super Boolean, Integer> setDefault, Function1<? super Boolean, Integer> setCurrent, Function2<? super String, ? super Map<String, ? extends Object>, Unit> diagnostic) {
		Intrinsics.checkNotNullParameter(setDefault, "setDefault");
		Intrinsics.checkNotNullParameter(setCurrent, "setCurrent");
		Intrinsics.checkNotNullParameter(diagnostic, "diagnostic");
		this.setDefault = (Function1<Boolean, Integer>) setDefault;
		this.setCurrent = (Function1<Boolean, Integer>) setCurrent;
		this.diagnostic = (Function2<String, Map<String, ? extends Object>, Unit>) (Function2) diagnostic;
		// Until a caller says otherwise, the preference is speaker on.
		this.speaker = true;
	}

	/** Applies the route through the given setter and reports the result code. */
	public final int applyRoute(String method, boolean speaker, Function1<? super Boolean, Integer> setter) {
		// The setter's result code is returned unchanged; it is checked by checkCode only where
		// the caller asks for that.
		int code = setter.invoke(Boolean.valueOf(speaker)).intValue();
		diagnostic.invoke("audio_route", MapsKt.mapOf(new Pair[]{TuplesKt.to("method", method), TuplesKt.to("speaker", speaker), TuplesKt.to("code", code), TuplesKt.to("joined", joined)}));
		return code;
	}

	/**
	 * Only joined is cleared, so the speaker preference survives and is applied again by the next
	 * enableSpeakerphone.
	 */
	public final void reset() {
		joined = false;
	}

	public final void setSpeakerphone(boolean enabled) {
		// Before joining, only the preference is stored and enableSpeakerphone applies it later.
		if (joined) {
			checkCode(applyRoute("setEnableSpeakerphone", enabled, setCurrent));
		}
		speaker = enabled;
	}

	/**
	 * Negative codes throw IllegalStateException; zero and positive codes pass, so a code of 0
	 * counts as success.
	 */
	public final void checkCode(int code) {
		if (code < 0) {
			throw new IllegalStateException(("切换音频输出失败（" + code + "）").toString());
		}
	}

	/**
	 * Repeat calls while joined do nothing. The result code is not checked here, so a negative
	 * code only shows up in the audio_route diagnostic, and an exception is logged as
	 * audio_route_exception instead of being thrown.
	 */
	public final void enableSpeakerphone() {
		if (joined) {
			return;
		}
		joined = true;
		try {
			applyRoute("setEnableSpeakerphone", speaker, setCurrent);
		} catch (Exception ex) {
			diagnostic.invoke("audio_route_exception", MapsKt.mapOf(new Pair[]{TuplesKt.to("speaker", speaker), TuplesKt.to("message", ex.getMessage()), TuplesKt.to("exception", ex.getClass().getName())}));
		}
	}

	public final void restoreDefaultRoute() {
		// Clearing joined makes the next enableSpeakerphone apply the stored preference again.
		joined = false;
		checkCode(applyRoute("setDefaultAudioRoutetoSpeakerphone", speaker, setDefault));
	}

}
