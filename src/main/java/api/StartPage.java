package api;

/**
 * The page a container starts on.
 */
public enum StartPage {
    HOME,
    RECHARGE
}
