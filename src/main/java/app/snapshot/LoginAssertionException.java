package app.snapshot;

public final class LoginAssertionException extends RuntimeException {
    public final int expected;
    public final int actual;

    /**
     * expected and actual are kept only as fields; the message never includes them.
     */
    public LoginAssertionException(int expected, int actual) {
        super("Login assertion failed");
        this.expected = expected;
        this.actual = actual;
    }

    public final int getExpected() {
        return expected;
    }

    public final int getActual() {
        return actual;
    }
}
