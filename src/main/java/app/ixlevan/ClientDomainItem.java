/*
 * Immutable value for one domain entry: a type, a base URL, a health-check path, an int priority
 * and an optional report base URL. Companion.fromJson builds an item from a JSON object,
 * normalizing base_url and turning a blank report_base_url into null, and toJson writes the same
 * snake_case keys back. equals and hashCode cover all five fields, so ClientDomainsResponse
 * compares its domain lists element by element. The priority is what both domain comparators sort
 * on, and type and baseUrl decide which filtered list an item joins.
 */
package app.ixlevan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientDomainItem {
    public static final Companion INSTANCE = new Companion(null);
    public final String type;
    public final String baseUrl;
    public final String healthCheckPath;
    /**
     * Smaller values sort first in ApiDomainComparator and ResourceDomainComparator.
     */
    public final int priority;
    /**
     * The only field that may be null, and the only one the constructor leaves unchecked.
     */
    public final String reportBaseUrl;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        ClientDomainItem clientDomainItem = other instanceof ClientDomainItem ? (ClientDomainItem) other : null;
        if (clientDomainItem == null || !Intrinsics.areEqual(this.type, clientDomainItem.type) || !Intrinsics.areEqual(this.baseUrl, clientDomainItem.baseUrl) || !Intrinsics.areEqual(this.healthCheckPath, clientDomainItem.healthCheckPath) || this.priority != clientDomainItem.priority || !Intrinsics.areEqual(this.reportBaseUrl, clientDomainItem.reportBaseUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiply-by-31 pattern, and a null reportBaseUrl
        // contributes 0.
        int hash = ((((((this.type.hashCode() * 31) + this.baseUrl.hashCode()) * 31) + this.healthCheckPath.hashCode()) * 31) + Integer.hashCode(this.priority)) * 31;
        String reportUrl = this.reportBaseUrl;
        return hash + (reportUrl == null ? 0 : reportUrl.hashCode());
    }

    @Override
    public String toString() {
        return "ClientDomainItem(type=" + this.type + ", baseUrl=" + this.baseUrl + ", healthCheckPath=" + this.healthCheckPath + ", priority=" + this.priority + ", reportBaseUrl=" + this.reportBaseUrl + ")";
    }

    public ClientDomainItem(String type, String baseUrl, String healthCheckPath, int priority, String reportBaseUrl) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        Intrinsics.checkNotNullParameter(healthCheckPath, "healthCheckPath");
        this.type = type;
        this.baseUrl = baseUrl;
        this.healthCheckPath = healthCheckPath;
        this.priority = priority;
        this.reportBaseUrl = reportBaseUrl;
    }

    // Default-argument constructor: bit 16 of the mask makes reportBaseUrl null.
    public ClientDomainItem(String type, String baseUrl, String healthCheckPath, int priority, String reportBaseUrl, int defaultsMask, DefaultConstructorMarker marker) {
        this(type, baseUrl, healthCheckPath, priority, (defaultsMask & 16) != 0 ? null : reportBaseUrl);
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final String getReportBaseUrl() {
        return this.reportBaseUrl;
    }

    public final String getType() {
        return this.type;
    }

    public final int getPriority() {
        return this.priority;
    }

    public final JSONObject toJson() throws JSONException {
        // The JSON put method removes the key when the value is null, so a null reportBaseUrl is
        // left out. fromJson then reads it back as "" and turns it into null again, so null
        // survives the round trip.
        JSONObject jsonObject = new JSONObject().put("type", this.type).put("base_url", this.baseUrl).put("health_check_path", this.healthCheckPath).put("priority", this.priority).put("report_base_url", this.reportBaseUrl);
        Intrinsics.checkNotNullExpressionValue(jsonObject, "put(...)");
        return jsonObject;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ClientDomainItem fromJson(JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // optString returns "" for a missing key, so type and healthCheckPath can come back
            // empty rather than null.
            String type = json.optString("type");
            Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
            String base_url = json.optString("base_url");
            Intrinsics.checkNotNullExpressionValue(base_url, "optString(...)");
            String baseUrl = normalizeBaseUrl(base_url);
            String healthCheckPath = json.optString("health_check_path");
            Intrinsics.checkNotNullExpressionValue(healthCheckPath, "optString(...)");
            // A missing or unparsable priority becomes 0.
            int priority = json.optInt("priority", 0);
            String report_base_url = json.optString("report_base_url");
            Intrinsics.checkNotNull(report_base_url);
            String reportBaseUrl = report_base_url;
            // Whitespace-only text such as "  " counts as blank, so it becomes null as well.
            if (StringsKt.isBlank(reportBaseUrl)) {
                reportBaseUrl = null;
            }
            return new ClientDomainItem(type, baseUrl, healthCheckPath, priority, reportBaseUrl);
        }

        // Trims the input and trailing slashes, and adds https:// when no scheme is given.
        public final String normalizeBaseUrl(String raw) {
            Intrinsics.checkNotNullParameter(raw, "raw");
            String normalized = StringsKt.trimEnd(StringsKt.trim((CharSequence) raw).toString(), '/');
            if (StringsKt.isBlank(normalized)) {
                return "";
            }
            if (StringsKt.startsWith(normalized, "https://", true) || StringsKt.startsWith(normalized, "http://", true)) {
                return normalized;
            }
            return "https://" + normalized;
        }
    }
}
