/*
 * Immutable snapshot of a domains response: revision, server time, expiry, verification time, an
 * optional pool API origin, an optional pool endpoint update and a list of ClientDomainItem.
 * Companion.fromJson builds it from JSON and toJson writes it back, and ClientConfigStore stores
 * that output and rebuilds it with fromJson. toJson never writes poolEndpointUpdate and fromJson
 * always sets it to null, so that field does not survive a save and load. getApiDomains and
 * getResourceDomains filter the list by type and non-blank base URL, then return a new list
 * ordered by priority.
 */
package app.ixlevan;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;

public final class ClientDomainsResponse {
    public static final Companion INSTANCE = new Companion(null);
    public final long revision;
    public final long serverTime;
    public final List<ClientDomainItem> domains;
    public final long expiresAt;
    public final String poolApiOrigin;
    public final long verifiedAt;
    public final PoolEndpointState poolEndpointUpdate;

    /**
     * Each set mask bit keeps the current field in place of the argument: 1 revision, 2
     * serverTime, 4 domains, 8 expiresAt, 16 poolApiOrigin, 32 verifiedAt, 64 poolEndpointUpdate.
     * For example, mask 5 keeps revision and domains and takes the other five values from the
     * arguments.
     */
    public static ClientDomainsResponse copy$default(ClientDomainsResponse clientDomainsResponse, long revision, long serverTime, List domains, long expiresAt, String poolApiOrigin, long verifiedAt, PoolEndpointState poolEndpointUpdate, int mask, Object marker) {
        if ((mask & 1) != 0) {
            revision = clientDomainsResponse.revision;
        }
        if ((mask & 2) != 0) {
            serverTime = clientDomainsResponse.serverTime;
        }
        if ((mask & 4) != 0) {
            domains = clientDomainsResponse.domains;
        }
        if ((mask & 8) != 0) {
            expiresAt = clientDomainsResponse.expiresAt;
        }
        if ((mask & 16) != 0) {
            poolApiOrigin = clientDomainsResponse.poolApiOrigin;
        }
        if ((mask & 32) != 0) {
            verifiedAt = clientDomainsResponse.verifiedAt;
        }
        if ((mask & 64) != 0) {
            poolEndpointUpdate = clientDomainsResponse.poolEndpointUpdate;
        }
        return clientDomainsResponse.copy(revision, serverTime, domains, expiresAt, poolApiOrigin, verifiedAt, poolEndpointUpdate);
    }

    public final ClientDomainsResponse copy(long revision, long serverTime, List<ClientDomainItem> domains, long expiresAt, String poolApiOrigin, long verifiedAt, PoolEndpointState poolEndpointUpdate) {
        Intrinsics.checkNotNullParameter(domains, "domains");
        return new ClientDomainsResponse(revision, serverTime, domains, expiresAt, poolApiOrigin, verifiedAt, poolEndpointUpdate);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        ClientDomainsResponse clientDomainsResponse = other instanceof ClientDomainsResponse ? (ClientDomainsResponse) other : null;
        // The domains lists are compared with List.equals, which checks size, order and each
        // ClientDomainItem.equals.
        if (clientDomainsResponse == null || this.revision != clientDomainsResponse.revision || this.serverTime != clientDomainsResponse.serverTime || !Intrinsics.areEqual(this.domains, clientDomainsResponse.domains) || this.expiresAt != clientDomainsResponse.expiresAt || !Intrinsics.areEqual(this.poolApiOrigin, clientDomainsResponse.poolApiOrigin) || this.verifiedAt != clientDomainsResponse.verifiedAt || !Intrinsics.areEqual(this.poolEndpointUpdate, clientDomainsResponse.poolEndpointUpdate)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = ((((((Long.hashCode(this.revision) * 31) + Long.hashCode(this.serverTime)) * 31) + this.domains.hashCode()) * 31) + Long.hashCode(this.expiresAt)) * 31;
        String origin = this.poolApiOrigin;
        // Null poolApiOrigin and null poolEndpointUpdate each contribute 0 to the hash.
        int hashWithOrigin = (((hash + (origin == null ? 0 : origin.hashCode())) * 31) + Long.hashCode(this.verifiedAt)) * 31;
        PoolEndpointState poolEndpointState = this.poolEndpointUpdate;
        return hashWithOrigin + (poolEndpointState != null ? poolEndpointState.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ClientDomainsResponse(revision=" + this.revision + ", serverTime=" + this.serverTime + ", domains=" + this.domains + ", expiresAt=" + this.expiresAt + ", poolApiOrigin=" + this.poolApiOrigin + ", verifiedAt=" + this.verifiedAt + ", poolEndpointUpdate=" + this.poolEndpointUpdate + ")";
    }

    public ClientDomainsResponse(long revision, long serverTime, List<ClientDomainItem> domains, long expiresAt, String poolApiOrigin, long verifiedAt, PoolEndpointState poolEndpointState) {
        Intrinsics.checkNotNullParameter(domains, "domains");
        this.revision = revision;
        this.serverTime = serverTime;
        // The caller's list reference is stored as given, so later changes to that list show
        // through domains, equals and hashCode.
        this.domains = domains;
        this.expiresAt = expiresAt;
        this.poolApiOrigin = poolApiOrigin;
        this.verifiedAt = verifiedAt;
        this.poolEndpointUpdate = poolEndpointState;
    }

    // Default-argument constructor: mask bits 8..64 select defaults for the trailing parameters.
    public ClientDomainsResponse(long revision, long serverTime, List list, long expiresAt, String poolApiOrigin, long verifiedAt, PoolEndpointState poolEndpointState, int defaultsMask, DefaultConstructorMarker marker) {
        // A set bit replaces the argument with its default: 8 sets expiresAt to 0, 16 sets
        // poolApiOrigin to null, 32 sets verifiedAt to 0 and 64 sets poolEndpointState to null.
        // revision, serverTime and the list are always taken as passed.
        this(revision, serverTime, list, (defaultsMask & 8) != 0 ? 0L : expiresAt, (defaultsMask & 16) != 0 ? null : poolApiOrigin, (defaultsMask & 32) != 0 ? 0L : verifiedAt, (defaultsMask & 64) != 0 ? null : poolEndpointState);
    }

    public final List<ClientDomainItem> getDomains() {
        return this.domains;
    }

    public final String getPoolApiOrigin() {
        return this.poolApiOrigin;
    }

    public final PoolEndpointState getPoolEndpointUpdate() {
        return this.poolEndpointUpdate;
    }

    public final long getRevision() {
        return this.revision;
    }

    public final long getVerifiedAt() {
        return this.verifiedAt;
    }

    /**
     * Keeps entries whose type is "api", in any case, and whose baseUrl is not blank, then orders
     * them with ApiDomainComparator, lowest priority value first.
     */
    public final List<ClientDomainItem> getApiDomains() {
        List<ClientDomainItem> apiDomains = new ArrayList<>();
        for (ClientDomainItem item : this.domains) {
            if (StringsKt.equals(item.getType(), "api", true) && !StringsKt.isBlank(item.getBaseUrl())) {
                apiDomains.add(item);
            }
        }
        // Kotlin's sortedWith is stable and returns a new list, so items with equal priority keep
        // their order from domains.
        return CollectionsKt.sortedWith(apiDomains, new ApiDomainComparator<>());
    }

    /**
     * Same filtering as getApiDomains but for type "resource" in any case, ordered by
     * ResourceDomainComparator.
     */
    public final List<ClientDomainItem> getResourceDomains() {
        List<ClientDomainItem> resourceDomains = new ArrayList<>();
        for (ClientDomainItem item : this.domains) {
            if (StringsKt.equals(item.getType(), "resource", true) && !StringsKt.isBlank(item.getBaseUrl())) {
                resourceDomains.add(item);
            }
        }
        return CollectionsKt.sortedWith(resourceDomains, new ResourceDomainComparator<>());
    }

    public final JSONObject toJson() {
        try {
            JSONArray domainsArray = new JSONArray();
            Iterator<ClientDomainItem> it = this.domains.iterator();
            while (it.hasNext()) {
                domainsArray.put(it.next().toJson());
            }
            // poolEndpointUpdate is not written. A null poolApiOrigin removes its key, and
            // fromJson reads the missing key as "" and turns it back into null.
            JSONObject jsonObject = new JSONObject().put("revision", this.revision).put("server_time", this.serverTime).put("domains", domainsArray).put("expires_at", this.expiresAt).put("pool_api_origin", this.poolApiOrigin).put("verified_at", this.verifiedAt);
            Intrinsics.checkNotNullExpressionValue(jsonObject, "put(...)");
            return jsonObject;
        } catch (JSONException e) {
            // JSONException is checked. sneakyThrow rethrows it unchanged, and the throw statement
            // only satisfies the compiler's flow checks.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no ClassCastException occurs and the original
        // exception propagates.
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ClientDomainsResponse fromJson(JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            JSONArray domainArray = json.optJSONArray("domains");
            // A missing "domains" key, or a value that is not an array, yields an empty domain
            // list.
            if (domainArray == null) {
                domainArray = new JSONArray();
            }
            List domains = new ArrayList(domainArray.length());
            int domainLen = domainArray.length();
            for (int i = 0; i < domainLen; i++) {
                JSONObject it = domainArray.optJSONObject(i);
                // Elements that are not objects are skipped, so an array holding one object and
                // the number 5 gives one item.
                if (it != null) {
                    domains.add(ClientDomainItem.INSTANCE.fromJson(it));
                }
            }
            // Missing numeric keys default to 0.
            long revision = json.optLong("revision", 0);
            long serverTime = json.optLong("server_time", 0);
            long expiresAt = json.optLong("expires_at", 0);
            String pool_api_origin = json.optString("pool_api_origin");
            Intrinsics.checkNotNull(pool_api_origin);
            String poolApiOrigin = pool_api_origin;
            if (StringsKt.isBlank(poolApiOrigin)) {
                poolApiOrigin = null;
            }
            // Mask 64 picks the null default for poolEndpointState, and the other defaulted values
            // are passed in explicitly.
            return new ClientDomainsResponse(revision, serverTime, domains, expiresAt, poolApiOrigin, json.optLong("verified_at", 0), null, 64, null);
        }
    }
}
