/*
 * Single stateless check that decides from three enum values and a fallback flag whether a full
 * page is required.
 */
package app.snapshot;

import bridge.NavigationMode;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Policy check over navigation mode, embed mode and page level.
 */
public final class EmbedPolicy {
    public static final EmbedPolicy instance = new EmbedPolicy();

    /**
     * True when fallback is set or any one of three conditions holds: BOTTOM_TABS navigation,
     * TOP_TABS embed mode, or a SECONDARY page level. For example, fallback false with BOTTOM_TABS
     * gives true whatever the other two are. Null enum arguments throw.
     */
    public final boolean requiresFullPage(
        boolean fallback,
        @NotNull NavigationMode navigationMode,
        @NotNull EmbedMode embedMode,
        @NotNull PageLevel pageLevel
    ) {
        Intrinsics.checkNotNullParameter(navigationMode, "navigationMode");
        Intrinsics.checkNotNullParameter(embedMode, "embedMode");
        Intrinsics.checkNotNullParameter(pageLevel, "pageLevel");
        return fallback ||
            navigationMode == NavigationMode.BOTTOM_TABS ||
            embedMode == EmbedMode.TOP_TABS ||
            pageLevel == PageLevel.SECONDARY;
    }
}
