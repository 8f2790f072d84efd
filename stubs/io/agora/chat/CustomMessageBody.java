// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
package io.agora.chat;

import java.util.Map;

public class CustomMessageBody extends MessageBody {
    private final String event;
    private final Map<String, String> params;

    public CustomMessageBody(String event, Map<String, String> params) {
        this.event = event;
        this.params = params;
    }

    public String event() {
        return event;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
