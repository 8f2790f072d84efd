/*
 * Adds platform and SDK version headers to every request, plus H5 version headers taken from the
 * request's H5Info tag when that tag is present.
 */
package app.chat;

import kotlin.text.StringsKt;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.h5.H5Info;

import java.io.IOException;

public final class HeaderInterceptor implements Interceptor {
   @Override
   public final Response intercept(Interceptor.Chain chain) throws IOException {
      Request request = chain.request();
      H5Info h5Info = request.tag(H5Info.class);
      Request.Builder builder = request.newBuilder().header("platform", "android").header("sdkVersion", "1.8.0");
      // A version code of zero or less, or a blank version name, leaves that header off.
      if (h5Info != null && h5Info.getVersionCode() > 0L) {
         builder.header("h5VersionCode", String.valueOf(h5Info.getVersionCode()));
      }

      if (h5Info != null && !StringsKt.isBlank(h5Info.getVersionName())) {
         builder.header("h5Version", h5Info.getVersionName());
      }

      return chain.proceed(builder.build());
   }
}
