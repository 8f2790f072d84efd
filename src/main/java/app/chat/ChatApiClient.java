/*
 * Sends JSON requests, multipart uploads, an assertion exchange and a server-sent-event chat
 * stream to a backend, taking the base URL from an optional endpoint provider with a fixed
 * base-URL function as fallback. Most paths call onBeforeRequest, resolve an Endpoint, build the
 * URL with buildUrl and run the call through executeWithRetry, which tags it with a CallTag and
 * may retry a failed GET once on another endpoint. Responses are JSON envelopes with code, message
 * and data; request adds _httpStatus, and unwrapData turns a nonzero code into ApiException. The
 * generation counter, shared with FailureCallback, lets cancelAll mark in-flight calls as stale.
 */
package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import kotlin.io.CloseableKt;

import app.logging.Logger;

import app.h5.H5Info;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatApiClient {
   /**
    * Shared factory whose createClient supplies the default OkHttpClient when the bit-mask
    * constructor is told to use one.
    */
   public static final ChatApiClient.ClientFactory clientFactory = new ChatApiClient.ClientFactory(null);
   public final Function0<String> baseUrlProvider;
   public final Function0<String> tokenProvider;
   public final Function0<Unit> onUnauthorized;
   public final Function0<Unit> onBeforeRequest;
   public final Function0<Endpoint> endpointProvider;
   /**
    * Takes the failed endpoint and a time budget in milliseconds of at most 8000, and decides
    * whether executeWithRetry may try another endpoint; when null, no retry happens.
    */
   public final Function2<Endpoint, Long, Boolean> shouldRetry;
   /**
    * Receives the endpoint, the I/O failure and the elapsed milliseconds from FailureCallback; may
    * be null, in which case failures are not reported.
    */
   public final Function3<Endpoint, IOException, Long, Unit> failureListener;
   public final MediaType jsonMediaType;
   /**
    * Each call captures this value when it starts; cancelAll increments it, and a later mismatch
    * marks the call as part of a cancelled batch, so its failure is neither retried nor reported.
    */
   public final AtomicLong generation;
   /**
    * HeaderInterceptor runs as an application interceptor and LoggingInterceptor as a network
    * interceptor, so the logged headers include the added ones; each call's event listener is its
    * CallTag when it has one.
    */
   public final OkHttpClient client;
   /**
    * Derived from client, so it keeps the interceptors and listener factory, but allows 90 seconds
    * per read or write and 120 seconds for the whole call, for large upload bodies.
    */
   public final OkHttpClient uploadClient;

   public ChatApiClient(Function0<String> baseUrlProvider, Function0<String> tokenProvider, Function0<Unit> onUnauthorized, Function0<Unit> onBeforeRequest, Function0<Endpoint> endpointProvider, Function2<? super Endpoint, ? super Long, Boolean> shouldRetry, OkHttpClient httpClient, Function3<? super Endpoint, ? super IOException, ? super Long, Unit> failureListener) {
      this.baseUrlProvider = baseUrlProvider;
      this.tokenProvider = tokenProvider;
      this.onUnauthorized = onUnauthorized;
      this.onBeforeRequest = onBeforeRequest;
      this.endpointProvider = endpointProvider;
      this.shouldRetry = (Function2<Endpoint, Long, Boolean>) shouldRetry;
      this.failureListener = (Function3<Endpoint, IOException, Long, Unit>) failureListener;
      this.jsonMediaType = MediaType.get("application/json; charset=utf-8");
      this.generation = new AtomicLong(0L);
      // The interceptors go onto a new builder, so the OkHttpClient passed in is left without
      // them.
      OkHttpClient.Builder builder = httpClient.newBuilder();
      this.client = builder.addInterceptor(new HeaderInterceptor()).addNetworkInterceptor(new LoggingInterceptor()).eventListenerFactory(ChatApiClient::resolveEventListener).build();
      builder = this.client.newBuilder();
      TimeUnit seconds = TimeUnit.SECONDS;
      this.uploadClient = builder.readTimeout(90L, seconds).writeTimeout(90L, seconds).callTimeout(120L, seconds).build();
   }

   // applies the default arguments selected by the bit mask
   public ChatApiClient(Function0 baseUrlProvider, Function0 tokenProvider, Function0 onUnauthorized, Function0 onBeforeRequest, Function0 endpointProvider, Function2 shouldRetry, OkHttpClient httpClient, Function3 failureListener, int mask, DefaultConstructorMarker marker) {
      // Bit 0x40 replaces httpClient with createClient(); each other set bit nulls its argument.
      // For example the mask 240 (0x80, 0x40, 0x20 and 0x10) nulls endpointProvider, shouldRetry
      // and failureListener and uses the default client.
      this(baseUrlProvider, tokenProvider, (mask & 4) != 0 ? null : onUnauthorized, (mask & 8) != 0 ? null : onBeforeRequest, (mask & 0x10) != 0 ? null : endpointProvider, (mask & 0x20) != 0 ? null : shouldRetry, (mask & 0x40) != 0 ? clientFactory.createClient() : httpClient, (mask & 0x80) != 0 ? null : failureListener);
   }

   // applies the default arguments selected by the bit mask
   public ChatApiClient(String baseUrl, Function0 tokenProvider, Function0 onUnauthorized, Function0 onBeforeRequest, int mask, DefaultConstructorMarker marker) {
      this(baseUrl, tokenProvider, (mask & 4) != 0 ? null : onUnauthorized, (mask & 8) != 0 ? null : onBeforeRequest);
   }

   public ChatApiClient(String baseUrl, Function0<String> tokenProvider, Function0<Unit> onUnauthorized, Function0<Unit> onBeforeRequest) {
      // With no endpoint provider, resolveEndpoint always falls back to this fixed URL.
      this(new BaseUrlProvider(baseUrl), tokenProvider, onUnauthorized, onBeforeRequest, null, null, null, null, 240, null);
   }

   /**
    * Static accessors through which FailureCallback reads the counter and the listener.
    */
   public static final AtomicLong generation(ChatApiClient client) {
      return client.generation;
   }

   public static final Function3 failureListener(ChatApiClient client) {
      return client.failureListener;
   }

   /**
    * Nonzero "code" values are only logged here; unwrapData turns them into exceptions. An empty
    * or non-JSON body throws ApiException with the HTTP status as both code and status.
    */
   public final JSONObject request(String method, String path, JSONObject query, JSONObject body, boolean auth, boolean retried, H5Info h5Info, Function0<String> tokenProvider, CancellationHandle cancellation) {
      try {
         // Checked before onBeforeRequest, so an operation cancelled in advance does no work and
         // sends nothing.
         if (cancellation != null) {
            cancellation.throwIfCancelled();
         }

         Function0<Unit> beforeRequest = this.onBeforeRequest;
         if (beforeRequest != null) {
            beforeRequest.invoke();
         }

         Endpoint endpoint = this.resolveEndpoint();
         String url = this.buildUrl(endpoint.getBaseUrl(), path, query);
         Request.Builder builder = new Request.Builder().url(url);
         builder.tag(H5Info.class, h5Info);
         if (auth) {
            // A per-call token provider overrides the client's; a null or blank token sends the
            // request without Authorization instead of failing.
            Function0<String> resolver = tokenProvider != null ? tokenProvider : this.tokenProvider;
            String token = resolver.invoke();
            if (token != null && !StringsKt.isBlank(token)) {
               builder.header("Authorization", "Bearer " + token);
            }
         }

         // Locale.ROOT keeps the upper-casing independent of the device locale, so the switch
         // below matches under any locale.
         String upperMethod = method.toUpperCase(Locale.ROOT);
         switch (upperMethod) {
         case "GET":
            builder.method("GET", null);
            break;
         case "PUT":
         case "POST":
         case "PATCH": {
            // These methods always carry a body; a null body is sent as an empty JSON object.
            String content = (body != null ? body : new JSONObject()).toString();
            builder.method(upperMethod, RequestBody.create(content, this.jsonMediaType));
            break;
         }
         case "DELETE":
            // DELETE sends a body only when it has at least one key.
            if (body != null && body.length() > 0) {
               String content = body.toString();
               builder.method("DELETE", RequestBody.create(content, this.jsonMediaType));
            } else {
               builder.method("DELETE", null);
            }
            break;
         default:
            // An unknown method fails before logging or any network call.
            throw new IllegalStateException("unsupported method " + method);
         }

         Logger.INSTANCE.logRequest(upperMethod, url, query, body);
         // The clock starts after the request is logged, so durations cover execution and body
         // reading.
         long startMs = System.currentTimeMillis();

         try {
            Request request = builder.build();
            // allowRetry is !retried, so a request reissued after a 401 is not also moved to
            // another endpoint.
            Response response = this.executeWithRetry(this.client, request, endpoint, !retried, cancellation);
            Throwable failure = null;

            try {
               ResponseBody responseBody = response.body();
               // The body is read in full before any status check; a missing body counts as empty
               // and ends in the empty-body ApiException.
               String raw = responseBody != null ? responseBody.string() : null;
               if (raw == null) {
                  raw = "";
               }

               long durationMs = System.currentTimeMillis() - startMs;
               // A 401 on an authenticated first attempt with an onUnauthorized handler runs the
               // handler and reissues the request once with retried true. Mask 128 drops the
               // per-call tokenProvider, so the reissue uses the client's own provider. A second
               // 401 falls through and is parsed like any other response.
               if (response.code() == 401 && auth && !retried && this.onUnauthorized != null) {
                  Logger.INSTANCE.logFailure(401, upperMethod, url, "unauthorized", raw, durationMs);
                  this.onUnauthorized.invoke();
                  return request$default(this, method, path, query, body, auth, true, h5Info, null, cancellation, 128, null);
               }

               if (StringsKt.isBlank(raw)) {
                  Logger.INSTANCE.logFailure(response.code(), upperMethod, url, "empty body", null, durationMs);
                  throw new ApiException(response.code(), "empty body", response.code());
               }

               JSONObject json;
               try {
                  json = new JSONObject(raw);
               } catch (Exception parseError) {
                  Logger.INSTANCE.logFailure(response.code(), upperMethod, url, "invalid json", raw, durationMs);
                  throw new ApiException(response.code(), "invalid json", response.code());
               }

               // Without a "code" field, the fallback is 0 when response.isSuccessful() holds and the HTTP
               // status otherwise, e.g. 500.
               int code = json.optInt("code", response.isSuccessful() ? 0 : response.code());
               if (code != 0) {
                  Logger.INSTANCE.logFailure(response.code(), upperMethod, url, json.optString("message", "request failed"), json, durationMs);
               } else {
                  Logger.INSTANCE.logSuccess(response.code(), upperMethod, url, json, durationMs);
               }

               // The HTTP status rides along under _httpStatus so unwrapData can put it into the
               // ApiException it builds.
               return json.put("_httpStatus", response.code());
            } catch (Throwable thrown) {
               // The response is closed on every exit; if closing also fails, that error is added
               // as suppressed to the failure already in flight.
               failure = thrown;
               throw thrown;
            } finally {
               CloseableKt.closeFinally(response, failure);
            }
         } catch (ApiException apiError) {
            throw apiError;
         } catch (Exception exception) {
            long durationMs = System.currentTimeMillis() - startMs;
            Logger.INSTANCE.logFailure(null, upperMethod, url, exception.getMessage(), null, durationMs);
            throw exception;
         }
      } catch (Throwable thrown) {
         // Checked and unchecked failures alike reach the caller as they are.
         throw sneakyThrow(thrown);
      }
   }

   // applies the default arguments selected by the bit mask
   public static JSONObject request$default(ChatApiClient client, String method, String path, JSONObject query, JSONObject body, boolean auth, boolean retried, H5Info h5Info, Function0 tokenProvider, CancellationHandle cancellation, int mask, Object marker) {
      return client.request(method, path, (mask & 4) != 0 ? null : query, (mask & 8) != 0 ? null : body, (mask & 0x10) != 0 ? true : auth, (mask & 0x20) != 0 ? false : retried, (mask & 0x40) != 0 ? null : h5Info, (mask & 0x80) != 0 ? null : tokenProvider, (mask & 0x100) != 0 ? null : cancellation);
   }

   /**
    * Streams chat events that follow the given message, sending connected first and then each
    * parsed event to onEvent, until the server ends the stream or cancellation is detected.
    */
   public final void streamChatEvents(String token, String after, CancellationHandle cancellation, H5Info h5Info, Function2<? super String, ? super String, Unit> onEvent) throws ApiException, IOException, JSONException {
      cancellation.throwIfCancelled();
      Function0<Unit> beforeRequest = this.onBeforeRequest;
      if (beforeRequest != null) {
         beforeRequest.invoke();
      }

      // Checked again so a cancellation that arrives while onBeforeRequest runs stops the stream
      // before it connects.
      cancellation.throwIfCancelled();
      Endpoint endpoint = this.resolveEndpoint();
      String url = this.buildUrl(endpoint.getBaseUrl(), "/message/api/v1/chat/events", new JSONObject().put("after_message", after));
      // Unlike request, the token comes from the caller and is sent as given, with no blank check.
      Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token).header("Accept", "text/event-stream").tag(H5Info.class, h5Info).build();
      OkHttpClient.Builder streamBuilder = this.client.newBuilder();
      TimeUnit seconds = TimeUnit.SECONDS;
      // No call timeout lets the stream stay open indefinitely; the 45-second read timeout ends it
      // when no data arrives for that long.
      OkHttpClient streamClient = streamBuilder.callTimeout(0L, seconds).readTimeout(45L, seconds).build();
      // Retry is allowed, so a failed connection may move once to another endpoint under
      // executeWithRetry's rules.
      Response response = this.executeWithRetry(streamClient, request, endpoint, true, cancellation);
      Throwable failure = null;

      try {
         // Status is checked before Content-Type, so an HTTP error surfaces as ApiException rather
         // than IOException.
         if (!response.isSuccessful()) {
            throw new ApiException(response.code(), "chat stream HTTP " + response.code(), response.code());
         }

         String contentType = response.header("Content-Type", "");
         if (contentType == null) {
            contentType = "";
         }

         if (!StringsKt.contains(contentType, "text/event-stream", false)) {
            throw new IOException("Invalid chat stream content type");
         }

         // Emitted once the status and content type have passed, before any stream data is read.
         onEvent.invoke("connected", "{}");
         ResponseBody responseBody = response.body();
         if (responseBody != null) {
            BufferedSource source = responseBody.source();
            if (source != null) {
               EventStreamParser parser = new EventStreamParser(onEvent);
               while (true) {
                  // Cancellation is checked before each line is read; a read that is already
                  // blocked is not ended by this check.
                  cancellation.throwIfCancelled();
                  String line = source.readUtf8Line();
                  if (line == null) {
                     // End of stream returns normally; the finally block still closes the
                     // response.
                     return;
                  }

                  parser.processLine(line);
               }
            }
         }

         // Reached only when the response has no body or no source.
         throw new IOException("Missing chat stream");
      } catch (Throwable thrown) {
         failure = thrown;
         throw thrown;
      } finally {
         CloseableKt.closeFinally(response, failure);
      }
   }

   /**
    * Bumping the generation first makes every in-flight call stale, so the failures the
    * cancellation causes are neither retried nor reported. Clients built through newBuilder share
    * this dispatcher and pool, so upload and stream calls are cancelled and their connections
    * dropped too.
    */
   public final void cancelAll() {
      this.generation.incrementAndGet();
      this.client.dispatcher().cancelAll();
      this.client.connectionPool().evictAll();
   }

   public final JSONObject getJson(String path, JSONObject query, boolean auth) {
      // Mask 480 (0x100, 0x80, 0x40, 0x20) defaults cancellation, tokenProvider, h5Info and
      // retried; auth is passed through.
      return this.unwrapData(request$default(this, "GET", path, query, null, auth, false, null, null, null, 480, null));
   }

   // applies the default arguments selected by the bit mask
   public static JSONObject getJson$default(ChatApiClient client, String path, JSONObject query, boolean auth, int mask, Object marker) {
      return client.getJson(path, (mask & 2) != 0 ? null : query, (mask & 4) != 0 ? true : auth);
   }

   public final JSONObject postJson(String path, JSONObject body, boolean auth, H5Info h5Info) {
      // Mask 416 (0x100, 0x80, 0x20) defaults cancellation, tokenProvider and retried; h5Info and
      // auth are passed through.
      return this.unwrapData(request$default(this, "POST", path, null, body, auth, false, h5Info, null, null, 416, null));
   }

   // applies the default arguments selected by the bit mask
   public static JSONObject postJson$default(ChatApiClient client, String path, JSONObject body, boolean auth, H5Info h5Info, int mask, Object marker) {
      return client.postJson(path, body, (mask & 4) != 0 ? true : auth, (mask & 8) != 0 ? null : h5Info);
   }

   /**
    * Follows the same flow as request for a multipart upload, without cancellation or the 401
    * reissue, and unwraps the envelope before returning.
    */
   public final JSONObject uploadFile(String path, File file, String purpose, String contentType, boolean auth, H5Info h5Info) {
      try {
         Function0<Unit> beforeRequest = this.onBeforeRequest;
         if (beforeRequest != null) {
            beforeRequest.invoke();
         }

         Endpoint endpoint = this.resolveEndpoint();
         String url = this.buildUrl(endpoint.getBaseUrl(), path, null);
         // MediaType.get throws on a malformed contentType, so a bad type fails before anything is
         // sent.
         MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get(contentType)));
         // A null or blank purpose leaves the purpose field out of the form.
         if (purpose != null && !StringsKt.isBlank(purpose)) {
            multipart.addFormDataPart("purpose", purpose);
         }

         MultipartBody body = multipart.build();
         Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
         requestBuilder.tag(H5Info.class, h5Info);
         if (auth) {
            String token = this.tokenProvider.invoke();
            if (token != null && !StringsKt.isBlank(token)) {
               requestBuilder.header("Authorization", "Bearer " + token);
            }
         }

         // Only a summary with name, size and type is logged, never the file bytes.
         JSONObject requestSummary = new JSONObject().put("purpose", purpose != null ? purpose : "").put("file_name", file.getName()).put("size", file.length()).put("content_type", contentType);
         Logger.INSTANCE.logRequest("POST", url, null, requestSummary);
         long startMs = System.currentTimeMillis();

         try {
            Request request = requestBuilder.build();
            // Retry is allowed, but executeWithRetry only retries GET, so this POST is never sent
            // a second time.
            Response response = this.executeWithRetry(this.uploadClient, request, endpoint, true, null);
            Throwable failure = null;

            try {
               ResponseBody responseBody = response.body();
               String raw = responseBody != null ? responseBody.string() : null;
               if (raw == null) {
                  raw = "";
               }

               long durationMs = System.currentTimeMillis() - startMs;
               if (StringsKt.isBlank(raw)) {
                  Logger.INSTANCE.logFailure(response.code(), "POST", url, "empty body", null, durationMs);
                  throw new ApiException(response.code(), "empty body", response.code());
               }

               JSONObject json;
               try {
                  json = new JSONObject(raw);
               } catch (Exception parseError) {
                  Logger.INSTANCE.logFailure(response.code(), "POST", url, "invalid json", raw, durationMs);
                  throw new ApiException(response.code(), "invalid json", response.code());
               }

               int code = json.optInt("code", response.isSuccessful() ? 0 : response.code());
               if (code != 0) {
                  Logger.INSTANCE.logFailure(response.code(), "POST", url, json.optString("message", "request failed"), json, durationMs);
               } else {
                  Logger.INSTANCE.logSuccess(response.code(), "POST", url, json, durationMs);
               }

               JSONObject withStatus = json.put("_httpStatus", response.code());
               // Here the envelope is unwrapped, so a nonzero code is first logged as a failure
               // and then thrown as ApiException.
               return this.unwrapData(withStatus);
            } catch (Throwable thrown) {
               failure = thrown;
               throw thrown;
            } finally {
               CloseableKt.closeFinally(response, failure);
            }
         } catch (ApiException apiError) {
            throw apiError;
         } catch (Exception exception) {
            long durationMs = System.currentTimeMillis() - startMs;
            Logger.INSTANCE.logFailure(null, "POST", url, exception.getMessage(), null, durationMs);
            throw exception;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Posts the app id and assertion with the caller's Origin and no caching, returning the data
    * object of the reply; failures of the call end as ApiException.
    */
   public final JSONObject exchangeAssertion(String appId, String assertion, String origin) {
      try {
         Function0<Unit> beforeRequest = this.onBeforeRequest;
         if (beforeRequest != null) {
            beforeRequest.invoke();
         }

         Endpoint endpoint = this.resolveEndpoint();
         String url = this.buildUrl(endpoint.getBaseUrl(), "/auth/h5/assertion/exchange", null);
         Request.Builder builder = new Request.Builder().url(url).header("Origin", origin).header("Cache-Control", "no-store");
         String json = new JSONObject().put("app_id", appId).put("assertion", assertion).toString();
         Request request = builder.post(RequestBody.create(json, this.jsonMediaType)).build();
         // A separate client: redirects are not followed, OkHttp's own retry on connection failure
         // is off, and the whole exchange is capped at 8 seconds. It bypasses executeWithRetry, so
         // it never switches endpoint, and having no CallTag it gets no event listener.
         OkHttpClient assertionClient = this.client.newBuilder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).callTimeout(8L, TimeUnit.SECONDS).build();

         // any I/O failure, including while reading or closing the response, means the service is unavailable
         try {
            Response response = assertionClient.newCall(request).execute();
            Throwable failure = null;

            try {
               JSONObject parsed;
               try {
                  ResponseBody responseBody = response.body();
                  String raw = responseBody != null ? responseBody.string() : null;
                  // A missing body parses as an empty string, which JSONObject rejects, so it is
                  // reported as an invalid response.
                  parsed = new JSONObject(raw == null ? "" : raw);
               } catch (JSONException parseError) {
                  throw new ApiException(1005, "Invalid assertion response", 502);
               }

               // A missing code counts as -1 and fails. Example: HTTP 500 with code 0 reports code
               // 500; HTTP 200 with code 42 reports 42; HTTP 200 with no code reports -1.
               int code = parsed.optInt("code", -1);
               if (!response.isSuccessful() || code != 0) {
                  throw new ApiException(code == 0 ? response.code() : code, "Assertion exchange failed", response.code());
               }

               JSONObject data = parsed.optJSONObject("data");
               if (data == null) {
                  throw new ApiException(1005, "Invalid assertion response", 502);
               }

               return data;
            } catch (Throwable thrown) {
               failure = thrown;
               throw thrown;
            } finally {
               CloseableKt.closeFinally(response, failure);
            }
         } catch (IOException ioException) {
            throw new ApiException(1005, "Assertion exchange unavailable", 503);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Example: code 0 with data [1,2] returns {"value":[1,2]}; absent or JSON-null data returns an
    * empty object; a nonzero code throws with the message and _httpStatus, 0 when absent.
    */
   public final JSONObject unwrapData(JSONObject payload) {
      try {
         int code = payload.optInt("code", 0);
         if (code != 0) {
            String message = payload.optString("message", "request failed");
            int httpStatus = payload.optInt("_httpStatus", 0);
            throw new ApiException(code, message, httpStatus);
         }

         Object data = payload.opt("data");
         if (data instanceof JSONObject) {
            return (JSONObject) data;
         }

         if (Intrinsics.areEqual(data, JSONObject.NULL) || data == null) {
            return new JSONObject();
         }

         return new JSONObject().put("value", data);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * A missing provider or a null result falls back to the base URL, with both numeric fields
    * zero.
    */
   public final Endpoint resolveEndpoint() {
      Function0<Endpoint> provider = this.endpointProvider;
      if (provider != null) {
         Endpoint endpoint = provider.invoke();
         if (endpoint != null) {
            return endpoint;
         }
      }

      return new Endpoint(this.baseUrlProvider.invoke(), 0L, 0L);
   }

   /**
    * The generation and start time are fixed here, so the failure report measures from tag
    * creation and is dropped after a later cancelAll.
    */
   public final CallTag newCallTag(Endpoint endpoint, long generation) {
      long startNanos = System.nanoTime();
      return new CallTag(new FailureCallback(generation, this, endpoint, startNanos));
   }

   /**
    * Runs the call and, on an I/O failure, makes at most one retry on a different endpoint; any
    * other exception from the first attempt propagates unchanged.
    */
   public final Response executeWithRetry(OkHttpClient baseClient, Request request, Endpoint endpoint, boolean allowRetry, CancellationHandle cancellation) throws IOException {
      long generation = this.generation.get();
      CallTag tag = this.newCallTag(endpoint, generation);
      // Tagging the request lets resolveEventListener install this CallTag as the call's event
      // listener.
      Call call = baseClient.newCall(request.newBuilder().tag(CallTag.class, tag).build());
      if (cancellation != null) {
         cancellation.attach(call);
      }

      long startNanos = System.nanoTime();
      // OkHttp treats a call timeout of zero as none, so it becomes null here and the 35000 ms
      // fallback applies.
      Long configuredTimeout = (long) baseClient.callTimeoutMillis();
      if (configuredTimeout <= 0L) {
         configuredTimeout = null;
      }

      // total time budget in milliseconds, shared by the first attempt and the retry
      long totalTimeoutMs = configuredTimeout != null ? configuredTimeout : 35000L;

      try {
         return call.execute();
      } catch (IOException failure) {
         if (!allowRetry) {
            throw failure;
         }

         Function2<Endpoint, Long, Boolean> retryCheck = this.shouldRetry;
         if (retryCheck == null) {
            throw failure;
         }

         // Only failures the classifier accepts, given the phase the tag recorded and whether the
         // call was cancelled, go further, and none after cancelAll or a thread interrupt.
         if (!NetworkErrorClassifier.INSTANCE.isRetryable(failure, tag.getPhase(), call.isCanceled()) || generation != this.generation.get() || Thread.currentThread().isInterrupted()) {
            throw failure;
         }

         boolean retry;
         try {
            // The check gets the remaining budget capped at 8000 ms: with 35000 ms, 2000 ms
            // elapsed passes 8000 and 30000 ms elapsed passes 5000; once the budget is spent the
            // value is zero or negative.
            retry = retryCheck.invoke(endpoint, RangesKt.coerceAtMost(remainingMillis(totalTimeoutMs, startNanos), 8000L));
         } catch (Exception checkError) {
            // only an I/O failure of the check counts as a refusal
            if (!(checkError instanceof IOException)) {
               throw sneakyThrow(checkError);
            }

            retry = false;
         }

         // The check runs for any method, but only GET is retried; cancellation state is checked
         // again because the check may have taken time.
         if (!retry || !Intrinsics.areEqual(request.method(), "GET") || generation != this.generation.get() || call.isCanceled() || Thread.currentThread().isInterrupted()) {
            throw failure;
         }

         Endpoint nextEndpoint = this.resolveEndpoint();
         // The new endpoint needs a non-blank base URL and a key different from the failed one;
         // otherwise the original failure is thrown.
         if (StringsKt.isBlank(nextEndpoint.getBaseUrl()) || Intrinsics.areEqual(nextEndpoint.getKey(), endpoint.getKey())) {
            throw failure;
         }

         // Recomputed because the check may have used part of the budget.
         long remaining = remainingMillis(totalTimeoutMs, startNanos);
         if (remaining <= 0L) {
            throw failure;
         }

         HttpUrl nextBase = HttpUrl.get(nextEndpoint.getBaseUrl());
         // Only scheme, host and port come from the new base; the original path, including any
         // prefix from the old base, and the query stay as they were.
         HttpUrl nextUrl = request.url().newBuilder().scheme(nextBase.scheme()).host(nextBase.host()).port(nextBase.port()).build();
         // The retry gets a fresh tag for the new endpoint but the same generation, so a cancelAll
         // between the attempts still suppresses its failure report.
         Call nextCall = baseClient.newCall(request.newBuilder().url(nextUrl).tag(CallTag.class, this.newCallTag(nextEndpoint, generation)).build());
         if (cancellation != null) {
            cancellation.attach(nextCall);
         }

         // Example: a 35000 ms budget with a failure after 12000 ms leaves 23000 ms for this call.
         // Its failure propagates with no further retry. A client without a call timeout (the chat
         // stream) gives the retried call none either.
         if (configuredTimeout != null) {
            nextCall.timeout().timeout(remaining, TimeUnit.MILLISECONDS);
         }
         return nextCall.execute();
      }
   }

   // applies the default arguments selected by the bit mask
   public static Response executeWithRetry$default(ChatApiClient client, OkHttpClient baseClient, Request request, Endpoint endpoint, boolean allowRetry, CancellationHandle cancellation, int mask, Object marker) throws IOException {
      return client.executeWithRetry(baseClient, request, endpoint, (mask & 8) != 0 ? true : allowRetry, (mask & 0x10) != 0 ? null : cancellation);
   }

   public static final long remainingMillis(long timeoutMs, long startNanos) {
      // Becomes negative once the budget is spent; executeWithRetry stops retrying at zero or
      // less.
      return timeoutMs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
   }

   /**
    * Joins base and path with exactly one slash: a base ending in "/api/" and the path "/v1/x"
    * give ".../api/v1/x". Only when a query is present is the result parsed by HttpUrl, which then
    * throws on an invalid URL.
    */
   public final String buildUrl(String base, String path, JSONObject query) {
      String trimmedBase = StringsKt.trimEnd(base, '/');
      String trimmedPath = StringsKt.trimStart(path, '/');
      String full = trimmedBase + "/" + trimmedPath;
      if (query != null && query.length() != 0) {
         HttpUrl.Builder urlBuilder = HttpUrl.get(full).newBuilder();
         Iterator<String> keys = query.keys();

         while (keys.hasNext()) {
            String key = keys.next();
            Object value = query.opt(key);
            // Null and JSON-null values are skipped; others are added in key order as their
            // toString text, so a nested object becomes its JSON.
            if (value != null && !Intrinsics.areEqual(value, JSONObject.NULL)) {
               urlBuilder.addQueryParameter(key, value.toString());
            }
         }

         full = urlBuilder.build().toString();
      }

      return full;
   }

   /**
    * Serves as the listener factory for client and every client derived from it; calls without a
    * CallTag, such as the assertion exchange, get OkHttp's no-op listener.
    */
   public static final EventListener resolveEventListener(Call it) {
      CallTag tag = it.request().tag(CallTag.class);
      return tag != null ? tag : EventListener.NONE;
   }

   // rethrows checked exceptions without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   public static final class ClientFactory {
      public ClientFactory(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * Default client when none is supplied. Its call timeout of 35 seconds equals executeWithRetry's
       * 35000 ms fallback budget.
       */
      public final OkHttpClient createClient() {
         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         TimeUnit seconds = TimeUnit.SECONDS;
         // When this client is used, the 15-second connect timeout carries into the upload and
         // stream clients, which override only read, write and call timeouts.
         return builder.connectTimeout(15L, seconds).readTimeout(30L, seconds).writeTimeout(30L, seconds).callTimeout(35L, seconds).build();
      }

      public ClientFactory() {
      }
   }
}
