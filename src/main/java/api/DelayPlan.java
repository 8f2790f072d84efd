package api;

/**
 * The page a container starts on.
 */
public enum DelayPlan {
    HOME,
    RECHARGE
}
