package api;

/**
 * How an embedded container presents its secondary pages.
 */
public enum PresentationMode {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN
}
