package app.snapshot;

/**
 * Where the embedded container's tabs sit in the host.
 */
public enum EmbedMode {
    TOP_TABS,
    BOTTOM_TABS
}
