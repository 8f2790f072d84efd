package app.im;

/** The IM controller's diagnostics, logged by the manager. */
public final class RoomControllerLog {
    public final ImManager manager;

    public RoomControllerLog(ImManager manager) {
        this.manager = manager;
    }

    public final void log(String message) {
        manager.logDebug(message);
    }
}
