package app.snapshot;

public final class LoginAssertionException extends RuntimeException {
    public final int code;
    public final int httpStatus;

    /**
     * code and httpStatus are kept only as fields; the message never includes them.
     */
    public LoginAssertionException(int code, int httpStatus) {
        super("Login assertion failed");
        this.code = code;
        this.httpStatus = httpStatus;
    }

    public final int getCode() {
        return code;
    }

    public final int getHttpStatus() {
        return httpStatus;
    }
}
