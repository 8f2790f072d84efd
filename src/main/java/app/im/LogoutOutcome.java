package app.im;

/** The result of an IM logout: the SDK code and whether the user is still signed in. */
public final class LogoutOutcome {
    public final boolean success;
    public final int logoutCode;
    public final boolean stillLoggedIn;

    public LogoutOutcome(boolean success, int logoutCode, boolean stillLoggedIn) {
        this.success = success;
        this.logoutCode = logoutCode;
        this.stillLoggedIn = stillLoggedIn;
    }

    /** Final: the user is signed out; nothing more can change it. */
    public final boolean isTerminal() {
        return success || !stillLoggedIn;
    }
}
