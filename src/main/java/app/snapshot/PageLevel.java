package app.snapshot;

/**
 * Level of the page the container shows: the entry page or a page opened over it.
 */
public enum PageLevel {
    PRIMARY,
    SECONDARY
}
