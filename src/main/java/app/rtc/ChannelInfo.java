package app.rtc;

/** The join attempt an RTC channel callback belongs to. */
public final class ChannelInfo {
    public final int joinId;

    public ChannelInfo(int joinId) {
        this.joinId = joinId;
    }

    public final int getJoinId() {
        return joinId;
    }
}
