/*
 * Holds one client release description read from a JSON object as an immutable value. Parser.parse
 * requires a non-blank version_name and download_url and throws IllegalStateException otherwise;
 * every other field falls back to an empty string or 0 when its key is absent. The package SHA-256
 * text is lowercased before storing. equals, hashCode and toString cover all nine fields, so two
 * releases compare by content. ClientVersionResponse.Parser calls this parser for its nested
 * "latest" object.
 */
package app.ixlevan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public final class ClientReleaseInfo {
    /**
     * Shared instance; Parser keeps no state, so one instance serves every caller.
     */
    public static final Parser PARSER = new Parser(null);
    public final String platform;
    public final String versionName;
    /**
     * 0 when the JSON has no version_code key.
     */
    public final long versionCode;
    public final long minSupportedVersionCode;
    public final String downloadUrl;
    public final String packageSha256;
    /**
     * 0 when package_size_bytes is absent, so 0 cannot tell an empty package from a missing size.
     */
    public final long packageSizeBytes;
    public final String releaseNotes;
    public final long publishedAt;

    /**
     * Only nullness is checked here; the non-blank rules for versionName and downloadUrl are
     * enforced in Parser.parse, not by this constructor.
     */
    public ClientReleaseInfo(@NotNull String platform, @NotNull String versionName, long versionCode, long minSupportedVersionCode, @NotNull String downloadUrl, @NotNull String packageSha256, long packageSizeBytes, @NotNull String releaseNotes, long publishedAt) {
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
        Intrinsics.checkNotNullParameter(packageSha256, "packageSha256");
        Intrinsics.checkNotNullParameter(releaseNotes, "releaseNotes");
        this.platform = platform;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.downloadUrl = downloadUrl;
        this.packageSha256 = packageSha256;
        this.packageSizeBytes = packageSizeBytes;
        this.releaseNotes = releaseNotes;
        this.publishedAt = publishedAt;
    }

    @NotNull
    public final String getVersionName() {
        return this.versionName;
    }

    public final long getVersionCode() {
        return this.versionCode;
    }

    public final long getMinSupportedVersionCode() {
        return this.minSupportedVersionCode;
    }

    @NotNull
    public final String getDownloadUrl() {
        return this.downloadUrl;
    }

    @NotNull
    public final String getPackageSha256() {
        return this.packageSha256;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientReleaseInfo)) {
            return false;
        }
        ClientReleaseInfo other = (ClientReleaseInfo) o;
        if (!Intrinsics.areEqual(this.platform, other.platform)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, other.versionName)) {
            return false;
        }
        if (this.versionCode != other.versionCode) {
            return false;
        }
        if (this.minSupportedVersionCode != other.minSupportedVersionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.downloadUrl, other.downloadUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.packageSha256, other.packageSha256)) {
            return false;
        }
        if (this.packageSizeBytes != other.packageSizeBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.releaseNotes, other.releaseNotes)) {
            return false;
        }
        if (this.publishedAt != other.publishedAt) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hash uses the same fields in the same order as equals, combined with the usual
        // multiplier of 31; a field added to equals must be added here too.
        int result = ((((this.platform.hashCode() * 31) + this.versionName.hashCode()) * 31) + Long.hashCode(this.versionCode)) * 31;
        return ((((((((((result + Long.hashCode(this.minSupportedVersionCode)) * 31) + this.downloadUrl.hashCode()) * 31) + this.packageSha256.hashCode()) * 31) + Long.hashCode(this.packageSizeBytes)) * 31) + this.releaseNotes.hashCode()) * 31) + Long.hashCode(this.publishedAt);
    }

    @Override
    @NotNull
    public String toString() {
        return "ClientReleaseInfo(platform=" + this.platform + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode + ", minSupportedVersionCode=" + this.minSupportedVersionCode + ", downloadUrl=" + this.downloadUrl + ", packageSha256=" + this.packageSha256 + ", packageSizeBytes=" + this.packageSizeBytes + ", releaseNotes=" + this.releaseNotes + ", publishedAt=" + this.publishedAt + ')';
    }

    public static final class Parser {
        public Parser(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final ClientReleaseInfo parse(@NotNull JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // optString yields an empty string for a missing key, so the blank check covers both
            // an absent and a whitespace-only version_name.
            String versionName = json.optString("version_name");
            // version_name is checked before download_url, so a JSON object missing both reports
            // the version_name error.
            if (StringsKt.isBlank(versionName)) {
                throw new IllegalStateException("client/version latest missing version_name");
            }
            String downloadUrl = json.optString("download_url");
            if (!StringsKt.isBlank(downloadUrl)) {
                String platform = json.optString("platform");
                Intrinsics.checkNotNullExpressionValue(platform, "optString(...)");
                Intrinsics.checkNotNull(versionName);
                long versionCode = json.optLong("version_code", 0L);
                long minSupportedVersionCode = json.optLong("min_supported_version_code", 0L);
                Intrinsics.checkNotNull(downloadUrl);
                String packageSha256 = json.optString("package_sha256");
                Intrinsics.checkNotNullExpressionValue(packageSha256, "optString(...)");
                // Locale.ROOT keeps the result independent of the device locale, so "ABCDEF01"
                // always becomes "abcdef01" and compares equal to a lowercase hex digest.
                String normalizedSha256 = packageSha256.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(normalizedSha256, "toLowerCase(...)");
                long packageSizeBytes = json.optLong("package_size_bytes", 0L);
                String releaseNotes = json.optString("release_notes");
                Intrinsics.checkNotNullExpressionValue(releaseNotes, "optString(...)");
                // published_at is read inline and defaults to 0 when absent.
                return new ClientReleaseInfo(platform, versionName, versionCode, minSupportedVersionCode, downloadUrl, normalizedSha256, packageSizeBytes, releaseNotes, json.optLong("published_at", 0L));
            }
            // Reached only when download_url is missing or blank.
            throw new IllegalStateException("client/version latest missing download_url");
        }

        public Parser() {
        }
    }
}
