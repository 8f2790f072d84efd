/*
 * Casts both arguments to ClientDomainItem and compares their priority ints, so getResourceDomains
 * puts smaller priority values before larger ones.
 */
package app.ixlevan;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders domains by ascending priority.
public final class ResourceDomainComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(((ClientDomainItem) first).getPriority(), ((ClientDomainItem) second).getPriority());
    }
}
