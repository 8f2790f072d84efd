package app.snapshot;

/**
 * A login assertion supplied by the host app, exchanged by the account for a session.
 */
public final class Assertion {
    public final String appId;
    public final String assertion;
    public final int expiresIn;

    public Assertion(String appId, String assertion, int expiresIn) {
        this.appId = appId;
        this.assertion = assertion;
        this.expiresIn = expiresIn;
    }
}
