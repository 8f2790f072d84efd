package app.im;

import java.util.LinkedHashMap;
import java.util.Map;

/** Remembers recent message ids per key (a room or a pair of users), the latest 500 of them. */
public final class MessageDeduplicator {
    public final Map<String, Boolean> seen = new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > 500;
        }
    };

    /** True the first time the id is seen under the key; a blank id can't be told apart and is new. */
    public final synchronized boolean markIfNew(String key, String msgId) {
        if (msgId == null || msgId.trim().isEmpty()) return true;
        return seen.put(key + "\u0000" + msgId, Boolean.TRUE) == null;
    }
}
