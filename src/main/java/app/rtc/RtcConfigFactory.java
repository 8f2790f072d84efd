/*
 * Builds the RtcEngineConfig used by joinRoom. It fills in the application context, the app id and
 * the event handler that posts SDK events to the main thread.
 */
package app.rtc;

import android.content.Context;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngineConfig;

import kotlin.jvm.internal.Intrinsics;

public final class RtcConfigFactory {
   public static final RtcEngineConfig createConfig(Context context, String appId, IRtcEngineEventHandler handler) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(appId, "appId");
      Intrinsics.checkNotNullParameter(handler, "handler");
      RtcEngineConfig config = new RtcEngineConfig();
      // The engine receives the application context rather than the caller's context, so the
      // config never refers to a shorter-lived context such as an activity.
      Context applicationContext = context.getApplicationContext();
      config.mContext = applicationContext;
      config.mAppId = appId;
      config.mEventHandler = handler;
      return config;
   }
}
