/*
 * Persists client domain settings in a private SharedPreferences file chosen by namespace: the
 * last domains response and the pool endpoint state as JSON strings, plus the active API and
 * resource base URLs with trailing slashes trimmed. The load methods parse the stored JSON and
 * return null when the key is absent or parsing throws, so a corrupt entry reads like a missing
 * one. Every write goes through apply, which updates the in-memory preferences at once and writes
 * to disk in the background. saveResponse puts the domains JSON and the active base URL in one
 * editor, so both change together.
 */
package app.ixlevan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;


import org.json.JSONObject;

public final class ClientConfigStore implements IxleVanStorage {
    private static final String KEY_ACTIVE_BASE_URL = "client.active_base_url";
    private static final String KEY_ACTIVE_RESOURCE_BASE_URL = "client.active_resource_base_url";
    private static final String KEY_DOMAINS_JSON = "client.domains_json";
    /**
     * Holds the JSON text produced by PoolEndpointState.toJson and read back by
     * PoolEndpointState.PARSER.
     */
    private static final String KEY_POOL_ENDPOINTS = "client.pool_endpoints";
    public static final Companion INSTANCE = new Companion(null);
    public final SharedPreferences prefs;

    @Override
    public void setActiveResourceBaseUrl(String url) {
        // Passing null to putString removes the key. trimEnd strips every trailing slash, so
        // "host/api//" is stored as "host/api".
        this.prefs.edit().putString(KEY_ACTIVE_RESOURCE_BASE_URL, url != null ? StringsKt.trimEnd(url, '/') : null).apply();
    }

    public ClientConfigStore(Context context, String namespace) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(namespace, "namespace");
        // Using the application context keeps the store from holding an activity or service
        // context.
        this.prefs = context.getApplicationContext().getSharedPreferences(
                "live_sdk_client_config_pool_" + namespace, Context.MODE_PRIVATE);
    }

    @Override
    public ClientDomainsResponse loadDomainsResponse() {
        String string = this.prefs.getString(KEY_DOMAINS_JSON, null);
        if (string == null) {
            return null;
        }
        try {
            return ClientDomainsResponse.INSTANCE.fromJson(new JSONObject(string));
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    public PoolEndpointState loadPoolEndpoints() {
        try {
            String string = this.prefs.getString(KEY_POOL_ENDPOINTS, null);
            // A missing key gives null without parsing, and a parse failure is caught below and
            // also gives null.
            return string != null ? PoolEndpointState.PARSER.parse(new JSONObject(string)) : null;
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    public void savePoolEndpoints(PoolEndpointState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        this.prefs.edit().putString(KEY_POOL_ENDPOINTS, state.toJson().toString()).apply();
    }

    @Override
    public String getActiveBaseUrl() {
        String prefix = this.prefs.getString(KEY_ACTIVE_BASE_URL, null);
        if (prefix != null) {
            // A stored value of "/" trims to "" and falls through to null, the same as a missing
            // key.
            String normalized = StringsKt.trimEnd(prefix, '/');
            // A missing key and a normalized value that the isBlank check accepts both give null.
            if (!StringsKt.isBlank(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    @Override
    public String getActiveResourceBaseUrl() {
        String prefix = this.prefs.getString(KEY_ACTIVE_RESOURCE_BASE_URL, null);
        if (prefix != null) {
            // Same rules as getActiveBaseUrl, applied to the resource key.
            String normalized = StringsKt.trimEnd(prefix, '/');
            if (!StringsKt.isBlank(normalized)) {
                return normalized;
            }
        }
        return null;
    }

    @Override
    public void setActiveBaseUrl(String url) {
        // A null url removes the key. Otherwise the value is passed through StringsKt.N0, like the value
        // read back in getActiveBaseUrl.
        this.prefs.edit().putString(KEY_ACTIVE_BASE_URL, url != null ? StringsKt.trimEnd(url, '/') : null).apply();
    }

    @Override
    public void saveDomainsResponse(ClientDomainsResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        // Only the domains JSON is replaced, and the active base URL stays as it was.
        this.prefs.edit().putString(KEY_DOMAINS_JSON, response.toJson().toString()).apply();
    }

    @Override
    public void saveResponse(ClientDomainsResponse response, String active_origin) {
        Intrinsics.checkNotNullParameter(response, "response");
        Intrinsics.checkNotNullParameter(active_origin, "activeOrigin");
        // activeOrigin must be non-null and loses its trailing slashes before it is stored.
        this.prefs.edit().putString(KEY_DOMAINS_JSON, response.toJson().toString()).putString(KEY_ACTIVE_BASE_URL, StringsKt.trimEnd(active_origin, '/')).apply();
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
