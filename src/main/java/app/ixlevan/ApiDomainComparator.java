package app.ixlevan;

import java.util.Comparator;

import x4.a_2;

// Orders domains by ascending priority.
public final class ApiDomainComparator<T> implements Comparator<T> {
    @Override // java.util.Comparator
    public final int compare(T first, T second) {
        // Both arguments are cast to ClientDomainItem, so other element types throw
        // ClassCastException.
        return a_2.a(((ClientDomainItem) first).getPriority(), ((ClientDomainItem) second).getPriority());
    }
}
