/*
 * Wraps a fixed base URL as a zero-argument function, so invoke returns the same string on every
 * call.
 */
package app.chat;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class BaseUrlProvider extends Lambda<String> implements Function0<String> {
   public final String baseUrl;

   public BaseUrlProvider(String baseUrl) {
      super(0);
      this.baseUrl = baseUrl;
   }

   @Override
   public final String invoke() {
      return this.baseUrl;
   }
}
