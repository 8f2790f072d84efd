package app.chat;

import H4.Function0;

import I4.Lambda;

/**
 * Function0 that always returns the base URL given to the constructor.
 */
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
