/*
 * Sorts chat messages by message time; equal times compare equal, so stable sorts keep their
 * order.
 */
package app.im;

import io.agora.chat.ChatMessage;

import java.util.Comparator;

/** Oldest first. */
public final class HistoryComparator implements Comparator<ChatMessage> {
    @Override
    public int compare(ChatMessage first, ChatMessage second) {
        return Long.compare(first.getMsgTime(), second.getMsgTime());
    }
}
