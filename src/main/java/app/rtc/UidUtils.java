/*
 * Every nonzero int, negative ones included, counts as a valid uid; 0 means none.
 */
package app.rtc;

public final class UidUtils {
    public static final boolean isValidUid(int uid) {
        return uid != 0;
    }
}
