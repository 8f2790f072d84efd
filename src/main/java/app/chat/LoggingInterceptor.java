/*
 * Runs as a network interceptor, so when the logger is enabled it records the method, URL and
 * headers as sent, including the added ones.
 */
package app.chat;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.logging.Logger;

import java.io.IOException;

public final class LoggingInterceptor implements Interceptor {
   @Override
   public final Response intercept(Interceptor.Chain chain) throws IOException {
      Request request = chain.request();
      Logger logger = Logger.INSTANCE;
      if (logger.isEnabled()) {
         logger.logOutgoing(request.method(), request.url().toString(), request.headers().toMultimap());
      }

      return chain.proceed(request);
   }
}
