package app.ixlevan;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IxleVanConfig {
    public static final OriginValidator VALIDATOR = new OriginValidator(null);
    public static final Set<String> VALID_PROVINCE_CODES = kotlin.collections.SetsKt.setOf(new String[]{"11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82"});

    @NotNull
    public final String apiKey;

    @NotNull
    public final List<String> apiOrigins;
    public final long cacheTtlSeconds;

    @NotNull
    public final List<String> domainSnapshotUrls;

    @NotNull
    public final String productCode;

    @NotNull
    public final String provinceCode;

    @NotNull
    public final List<String> resourceCdnApiListUrls;

    @NotNull
    public final Map<String, IxleVanSeedKey> seedKeys;

    public static IxleVanConfig copy$default(IxleVanConfig ixleVanConfig, String productCode, String apiKey, String provinceCode, List apiOrigins, Map seedKeys, long cacheTtlSeconds, List domainSnapshotUrls, List resourceCdnApiListUrls, int mask, Object unused) {
        return ixleVanConfig.copy((mask & 1) != 0 ? ixleVanConfig.productCode : productCode, (mask & 2) != 0 ? ixleVanConfig.apiKey : apiKey, (mask & 4) != 0 ? ixleVanConfig.provinceCode : provinceCode, (mask & 8) != 0 ? ixleVanConfig.apiOrigins : apiOrigins, (mask & 16) != 0 ? ixleVanConfig.seedKeys : seedKeys, (mask & 32) != 0 ? ixleVanConfig.cacheTtlSeconds : cacheTtlSeconds, (mask & 64) != 0 ? ixleVanConfig.domainSnapshotUrls : domainSnapshotUrls, (mask & 128) != 0 ? ixleVanConfig.resourceCdnApiListUrls : resourceCdnApiListUrls);
    }

    /** The name the pool state of this product is stored under. */
    @NotNull
    public final String getStorageName() {
        return this.productCode;
    }

    @NotNull
    public final String computeFingerprint() {
        okio.ByteString.Companion companion = okio.ByteString.Companion;
        String[] parts = new String[9];
        parts[0] = "verified-business-and-pool-origins-v2";
        parts[1] = this.productCode;
        parts[2] = this.provinceCode;
        parts[3] = this.apiKey;
        parts[4] = CollectionsKt.joinToString(this.apiOrigins, ", ", "", "", -1, "...", null);
        parts[5] = "";
        Set<Map.Entry<String, IxleVanSeedKey>> entrySet = kotlin.collections.MapsKt.toSortedMap(this.seedKeys).entrySet();
        Intrinsics.checkNotNullExpressionValue(entrySet, "<get-entries>(...)");
        parts[6] = CollectionsKt.joinToString(entrySet, ", ", "", "", -1, "...", SeedKeyEntryFormatter.INSTANCE);
        parts[7] = String.valueOf(this.cacheTtlSeconds);
        parts[8] = CollectionsKt.joinToString(this.domainSnapshotUrls, ", ", "", "", -1, "...", null);
        return companion.encodeUtf8(CollectionsKt.joinToString(kotlin.collections.CollectionsKt.listOf(parts), "\u0000", "", "", -1, "...", null)).sha256().hex();
    }

    @NotNull
    public final IxleVanConfig copy(@NotNull String productCode, @NotNull String apiKey, @NotNull String provinceCode, @NotNull List<String> apiOrigins, @NotNull Map<String, IxleVanSeedKey> seedKeys, long cacheTtlSeconds, @NotNull List<String> domainSnapshotUrls, @NotNull List<String> resourceCdnApiListUrls) {
        Intrinsics.checkNotNullParameter(productCode, "productCode");
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(provinceCode, "provinceCode");
        Intrinsics.checkNotNullParameter(apiOrigins, "apiOrigins");
        Intrinsics.checkNotNullParameter(seedKeys, "seedKeys");
        Intrinsics.checkNotNullParameter(domainSnapshotUrls, "domainSnapshotUrls");
        Intrinsics.checkNotNullParameter(resourceCdnApiListUrls, "resourceCdnApiListUrls");
        return new IxleVanConfig(productCode, apiKey, provinceCode, apiOrigins, seedKeys, cacheTtlSeconds, domainSnapshotUrls, resourceCdnApiListUrls);
    }

    @NotNull
    public final String getApiKey() {
        return this.apiKey;
    }

    @NotNull
    public final List<String> getApiOrigins() {
        return this.apiOrigins;
    }

    public final long getCacheTtlSeconds() {
        return this.cacheTtlSeconds;
    }

    @NotNull
    public final List<String> getDomainSnapshotUrls() {
        return this.domainSnapshotUrls;
    }

    @NotNull
    public final String getProductCode() {
        return this.productCode;
    }

    @NotNull
    public final String getProvinceCode() {
        return this.provinceCode;
    }

    @NotNull
    public final List<String> getResourceCdnApiListUrls() {
        return this.resourceCdnApiListUrls;
    }

    @NotNull
    public final Map<String, IxleVanSeedKey> getSeedKeys() {
        return this.seedKeys;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IxleVanConfig)) {
            return false;
        }
        IxleVanConfig other = (IxleVanConfig) o;
        if (!Intrinsics.areEqual(this.productCode, other.productCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apiKey, other.apiKey)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.provinceCode, other.provinceCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apiOrigins, other.apiOrigins)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.seedKeys, other.seedKeys)) {
            return false;
        }
        if (this.cacheTtlSeconds != other.cacheTtlSeconds) {
            return false;
        }
        if (!Intrinsics.areEqual(this.domainSnapshotUrls, other.domainSnapshotUrls)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.resourceCdnApiListUrls, other.resourceCdnApiListUrls)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return ((((((this.productCode.hashCode() * 31 + this.apiKey.hashCode()) * 31 + this.provinceCode.hashCode()) * 31 + this.apiOrigins.hashCode()) * 31 + this.seedKeys.hashCode()) * 31 + Long.hashCode(this.cacheTtlSeconds)) * 31 + this.domainSnapshotUrls.hashCode()) * 31 + this.resourceCdnApiListUrls.hashCode();
    }

    @Override
    @NotNull
    public String toString() {
        return "IxleVanConfig(productCode=" + this.productCode + ", provinceCode=" + this.provinceCode + ", credentials=<redacted>)";
    }

    public IxleVanConfig(@NotNull String productCode, @NotNull String apiKey, @NotNull String provinceCode, @NotNull List<String> apiOrigins, @NotNull Map<String, IxleVanSeedKey> seedKeys, long cacheTtlSeconds, @NotNull List<String> domainSnapshotUrls, @NotNull List<String> resourceCdnApiListUrls) {
        Intrinsics.checkNotNullParameter(productCode, "productCode");
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(provinceCode, "provinceCode");
        Intrinsics.checkNotNullParameter(apiOrigins, "apiOrigins");
        Intrinsics.checkNotNullParameter(seedKeys, "seedKeys");
        Intrinsics.checkNotNullParameter(domainSnapshotUrls, "domainSnapshotUrls");
        Intrinsics.checkNotNullParameter(resourceCdnApiListUrls, "resourceCdnApiListUrls");
        this.productCode = productCode;
        this.apiKey = apiKey;
        this.provinceCode = provinceCode;
        this.apiOrigins = apiOrigins;
        this.seedKeys = seedKeys;
        this.cacheTtlSeconds = cacheTtlSeconds;
        this.domainSnapshotUrls = domainSnapshotUrls;
        this.resourceCdnApiListUrls = resourceCdnApiListUrls;
        if (StringsKt.isBlank(productCode)) {
            throw new IllegalArgumentException("Domain pool productCode is required");
        }
        // The API key may only contain printable ASCII characters.
        boolean apiKeyPrintable = true;
        int i = 0;
        while (true) {
            if (i >= apiKey.length()) {
                break;
            }
            if (apiKey.charAt(i) < 32 || apiKey.charAt(i) >= 127) {
                apiKeyPrintable = false;
                break;
            } else {
                i++;
            }
        }
        if (!StringsKt.isBlank(apiKey) && apiKeyPrintable) {
            if (!(provinceCode.length() == 0) && !VALID_PROVINCE_CODES.contains(provinceCode)) {
                throw new IllegalArgumentException("Invalid domain pool province code");
            }
            if (1L <= cacheTtlSeconds && cacheTtlSeconds < 86401L) {
                if ((apiOrigins.isEmpty() && domainSnapshotUrls.isEmpty()) ? false : true) {
                    if (apiOrigins.size() <= 8) {
                        if (!apiOrigins.isEmpty()) {
                            Iterator<String> it = apiOrigins.iterator();
                            while (it.hasNext()) {
                                if (!VALIDATOR.isValidOrigin(it.next(), true)) {
                                    throw new IllegalArgumentException("API origins must be HTTPS origins");
                                }
                            }
                        }
                        if (domainSnapshotUrls.size() > 2) {
                            throw new IllegalArgumentException("Invalid domain snapshot URLs");
                        }
                        if (!domainSnapshotUrls.isEmpty()) {
                            Iterator<String> snapshotUrls = domainSnapshotUrls.iterator();
                            while (snapshotUrls.hasNext()) {
                                if (!VALIDATOR.isValidOrigin(snapshotUrls.next(), false)) {
                                    throw new IllegalArgumentException("Invalid domain snapshot URLs");
                                }
                            }
                        }
                        if (!domainSnapshotUrls.isEmpty() && seedKeys.isEmpty()) {
                            throw new IllegalArgumentException("Snapshot verification keys are required");
                        }
                        if (resourceCdnApiListUrls.isEmpty()) {
                            return;
                        }
                        for (String url : resourceCdnApiListUrls) {
                            if (!VALIDATOR.isValidOrigin(url, false)) {
                                throw new IllegalArgumentException("Invalid resource CDN API list URLs");
                            }
                        }
                        return;
                    }
                    throw new IllegalArgumentException("Too many domain pool entry points");
                }
                throw new IllegalArgumentException("A domain pool entry point is required");
            }
            throw new IllegalArgumentException("Domain pool cache TTL must be 1..86400 seconds");
        }
        throw new IllegalArgumentException("Invalid domain pool API key");
    }

    public static final class OriginValidator {
        public OriginValidator() {
        }

        public OriginValidator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // Accepts HTTPS URLs without user info or query; origins also need an empty path and no fragment.
        public final boolean isValidOrigin(String urlString, boolean requireEmptyPath) {
            okhttp3.HttpUrl url = okhttp3.HttpUrl.parse(urlString);
            if (url == null || !url.isHttps() || url.username().length() != 0 || url.password().length() != 0 || url.fragment() != null) {
                return false;
            }
            if (requireEmptyPath && (!Intrinsics.areEqual(url.encodedPath(), "/") || url.query() != null)) {
                return false;
            }
            return true;
        }
    }

    public static final class SeedKeyEntryFormatter extends Lambda<CharSequence> implements Function1<Map.Entry<String, IxleVanSeedKey>, CharSequence> {
        public static final SeedKeyEntryFormatter INSTANCE = new SeedKeyEntryFormatter();

        public SeedKeyEntryFormatter() {
            super(1);
        }

        @Override
        public final CharSequence invoke(Map.Entry<String, IxleVanSeedKey> it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return it.getKey() + ":" + it.getValue().getPublicKeyBase64() + ":" + it.getValue().getEncryptionKeyBase64();
        }
    }
}
