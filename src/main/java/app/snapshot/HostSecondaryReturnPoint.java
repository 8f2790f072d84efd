/*
 * Immutable value holding a history index, URL and page, with equality over all three fields. It
 * offers a helper that measures how far a history stack position lies from the recorded index, but
 * only while the same URL is current.
 */
package app.snapshot;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * History index, URL and page to return to.
 */
public final class HostSecondaryReturnPoint {
    public final int historyIndex;

    @NotNull
    public final String url;

    @NotNull
    public final String page;

    public HostSecondaryReturnPoint(int historyIndex, @NotNull String url, @NotNull String page) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(page, "page");
        this.historyIndex = historyIndex;
        this.url = url;
        this.page = page;
    }

    /**
     * Returns historyIndex minus stackIndex only when the index is non-negative, the stack
     * position is at or past it, and the URL matches exactly; otherwise it returns null. The
     * result is therefore zero or negative. For example, historyIndex 2 with stackIndex 5 and the
     * same URL gives -3, while stackIndex 1 gives null.
     */
    public final Integer remainingSteps(int stackIndex, String currentUrl) {
        if (historyIndex >= 0 && stackIndex >= historyIndex && Intrinsics.areEqual(currentUrl, url)) {
            return historyIndex - stackIndex;
        }
        return null;
    }

    public final int getHistoryIndex() {
        return historyIndex;
    }

    @NotNull
    public final String getPage() {
        return page;
    }

    @NotNull
    public final String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HostSecondaryReturnPoint)) return false;
        HostSecondaryReturnPoint rhs = (HostSecondaryReturnPoint) other;
        if (historyIndex != rhs.historyIndex) return false;
        if (!Intrinsics.areEqual(url, rhs.url)) return false;
        if (!Intrinsics.areEqual(page, rhs.page)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with the usual multiplier of 31, so values that are equal
        // under equals share a hash.
        return (((Integer.hashCode(historyIndex))
            * 31 + url.hashCode())
            * 31 + page.hashCode());
    }

    @Override
    public String toString() {
        return "HostSecondaryReturnPoint(historyIndex=" + historyIndex +
            ", url=" + url + ", page=" + page + ")";
    }
}
