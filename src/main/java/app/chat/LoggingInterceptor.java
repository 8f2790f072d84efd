package app.chat;

import e5.Interceptor;
import e5.Request;
import e5.Response;

import app.logging.Logger;

import java.io.IOException;

/**
 * Logs each outgoing request only when the logger is enabled, then passes it on unchanged.
 */
public final class LoggingInterceptor implements Interceptor {
   @Override
   public final Response intercept(Interceptor.Chain chain) throws IOException {
      Request request = chain.request();
      Logger logger = Logger.INSTANCE;
      if (logger.isEnabled()) {
         logger.logOutgoing(request.method(), request.url().toString(), request.e().j());
      }

      return chain.proceed(request);
   }
}
