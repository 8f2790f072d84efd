package app.im;

import io.agora.chat.ChatMessage;

import java.util.Comparator;

/** The given order, then the message id for messages of the same time. */
public final class HistoryThenComparator implements Comparator<ChatMessage> {
    public final Comparator<ChatMessage> first;

    public HistoryThenComparator(Comparator<ChatMessage> first) {
        this.first = first;
    }

    @Override
    public int compare(ChatMessage a, ChatMessage b) {
        int order = first.compare(a, b);
        if (order != 0) return order;
        return String.valueOf(a.getMsgId()).compareTo(String.valueOf(b.getMsgId()));
    }
}
