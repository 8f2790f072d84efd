/*
 * Holds the list of pool origins and the snapshot version they came from, and round-trips both
 * through JSON for storage. toJson writes "origins" and "snapshot_version"; Parser.parse reads
 * them back, throwing IllegalArgumentException for more than 8 origins or a negative version and
 * JSONException when a key is missing or has the wrong type. The no-argument constructor gives an
 * empty list with version 0.
 */
package app.ixlevan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PoolEndpointState {
    public static final Parser PARSER = new Parser(null);

    @NotNull
    public final List<String> origins;
    public final long snapshotVersion;

    /** Every stored pool origin, to ask for API domains. */
    @NotNull
    public final List<String> allOrigins() {
        // Returns the stored list itself; both accessors return the same list.
        return origins;
    }

    /** The pool origins a client asks for resource domains. */
    @NotNull
    public final List<String> clientCandidateOrigins() {
        return origins;
    }

    public PoolEndpointState() {
        // Mask 3 sets both default bits, so this yields an empty origin list and version 0.
        this(null, 0L, 3, null);
    }

    @NotNull
    public final List<String> getOrigins() {
        return this.origins;
    }

    public final long getSnapshotVersion() {
        return this.snapshotVersion;
    }

    @NotNull
    public final JSONObject toJson() {
        try {
            // Origins keep their list order in the JSON array, which parse restores index by
            // index.
            JSONObject json = new JSONObject().put("origins", new JSONArray(this.origins)).put("snapshot_version", this.snapshotVersion);
            Intrinsics.checkNotNullExpressionValue(json, "put(...)");
            return json;
        } catch (JSONException e) {
            // JSONException is not declared here, so it is passed on unchanged.
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PoolEndpointState)) {
            return false;
        }
        PoolEndpointState other = (PoolEndpointState) o;
        if (!Intrinsics.areEqual(this.origins, other.origins)) {
            return false;
        }
        if (this.snapshotVersion != other.snapshotVersion) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (this.origins.hashCode() * 31) + Long.hashCode(this.snapshotVersion);
    }

    @Override
    @NotNull
    public String toString() {
        return "PoolEndpointState(origins=" + this.origins + ", snapshotVersion=" + this.snapshotVersion + ')';
    }

    public PoolEndpointState(@NotNull List<String> origins, long snapshotVersion) {
        Intrinsics.checkNotNullParameter(origins, "origins");
        this.origins = origins;
        this.snapshotVersion = snapshotVersion;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Parser {
        public Parser(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final PoolEndpointState parse(@NotNull JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            JSONArray originsJson = json.getJSONArray("origins");
            // At most 8 origins are accepted, the same cap the config applies to its API origins;
            // 9 entries fail even if each is well formed.
            if (originsJson.length() <= 8) {
                // getLong throws JSONException when snapshot_version is missing or not a number.
                long snapshotVersion = json.getLong("snapshot_version");
                if (0 <= snapshotVersion) {
                    // Copies entries in index order, so origins[0] in the JSON stays first in the
                    // list.
                    Iterable<Integer> indices = RangesKt.until(0, originsJson.length());
                    ArrayList<String> origins = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    Iterator<Integer> iterator = indices.iterator();
                    while (iterator.hasNext()) {
                        int index = ((IntIterator) iterator).nextInt();
                        origins.add(originsJson.getString(index));
                    }
                    return new PoolEndpointState(origins, snapshotVersion);
                }
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Reached for an origin array longer than 8; the branch above handles a negative
            // version.
            throw new IllegalArgumentException("Failed requirement.");
        }

        public Parser() {
        }
    }

    public PoolEndpointState(List list, long snapshotVersion, int mask, DefaultConstructorMarker marker) {
        // Bit 1 replaces the list with an empty list and bit 2 replaces the version with 0; for
        // example, a mask of 2 keeps the given list but uses version 0.
        this((mask & 1) != 0 ? kotlin.collections.CollectionsKt.emptyList() : list, (mask & 2) != 0 ? 0L : snapshotVersion);
    }
}
