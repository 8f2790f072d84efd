/*
 * Models the reply to a client version check: platform, current version code, update and
 * force-update flags, and an optional latest release. Parser.parse reads the top-level fields with
 * defaults of empty string, 0 or false and hands the nested "latest" object to
 * ClientReleaseInfo.PARSER. A missing latest object leaves latest null, but a present one that
 * lacks version_name or download_url makes the whole parse throw.
 */
package app.ixlevan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class ClientVersionResponse {
    public static final Parser PARSER = new Parser(null);
    public final long currentVersionCode;
    public final boolean forceUpdate;

    /**
     * Null when the reply had no "latest" object; callers must check before reading release
     * details.
     */
    @Nullable
    public final ClientReleaseInfo latest;
    public final String platform;
    public final boolean updateAvailable;

    public final boolean isForceUpdate() {
        return this.forceUpdate;
    }

    @Nullable
    public final ClientReleaseInfo getLatest() {
        return this.latest;
    }

    public final boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientVersionResponse)) {
            return false;
        }
        ClientVersionResponse other = (ClientVersionResponse) o;
        if (!Intrinsics.areEqual(this.platform, other.platform)) {
            return false;
        }
        if (this.currentVersionCode != other.currentVersionCode) {
            return false;
        }
        if (this.updateAvailable != other.updateAvailable) {
            return false;
        }
        if (this.forceUpdate != other.forceUpdate) {
            return false;
        }
        if (!Intrinsics.areEqual(this.latest, other.latest)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = ((((((this.platform.hashCode() * 31) + Long.hashCode(this.currentVersionCode)) * 31) + Boolean.hashCode(this.updateAvailable)) * 31) + Boolean.hashCode(this.forceUpdate)) * 31;
        ClientReleaseInfo clientReleaseInfo = this.latest;
        // A null latest contributes 0, matching equals, which treats two null values as equal.
        return result + (clientReleaseInfo == null ? 0 : clientReleaseInfo.hashCode());
    }

    @Override
    @NotNull
    public String toString() {
        return "ClientVersionResponse(platform=" + this.platform + ", currentVersionCode=" + this.currentVersionCode + ", updateAvailable=" + this.updateAvailable + ", forceUpdate=" + this.forceUpdate + ", latest=" + this.latest + ')';
    }

    public ClientVersionResponse(@NotNull String platform, long currentVersionCode, boolean updateAvailable, boolean forceUpdate, @Nullable ClientReleaseInfo latest) {
        Intrinsics.checkNotNullParameter(platform, "platform");
        this.platform = platform;
        this.currentVersionCode = currentVersionCode;
        this.updateAvailable = updateAvailable;
        this.forceUpdate = forceUpdate;
        this.latest = latest;
    }

    public static final class Parser {
        public Parser(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final ClientVersionResponse parse(@NotNull JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            ClientReleaseInfo clientReleaseInfo = null;
            // optJSONObject returns null both for a missing key and for a value that is not an
            // object, so either case ends with latest left null.
            JSONObject latestJson = json.optJSONObject("latest");
            String platform = json.optString("platform");
            Intrinsics.checkNotNullExpressionValue(platform, "optString(...)");
            long currentVersionCode = json.optLong("current_version_code", 0L);
            boolean updateAvailable = json.optBoolean("update_available", false);
            boolean forceUpdate = json.optBoolean("force_update", false);
            // Parsed last; an IllegalStateException from the release parser propagates, and no
            // response is built.
            if (latestJson != null) {
                clientReleaseInfo = ClientReleaseInfo.PARSER.parse(latestJson);
            }
            return new ClientVersionResponse(platform, currentVersionCode, updateAvailable, forceUpdate, clientReleaseInfo);
        }

        public Parser() {
        }
    }
}
