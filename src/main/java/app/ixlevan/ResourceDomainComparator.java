package app.ixlevan;

import java.util.Comparator;

import x4.a_2;

// Orders domains by ascending priority.
public final class ResourceDomainComparator<T> implements Comparator<T> {
    @Override // java.util.Comparator
    public final int compare(T first, T second) {
        // Elements must be ClientDomainItem instances. Any other type fails the cast with
        // ClassCastException.
        return a_2.a(((ClientDomainItem) first).getPriority(), ((ClientDomainItem) second).getPriority());
    }
}
