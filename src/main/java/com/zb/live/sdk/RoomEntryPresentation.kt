package com.zb.live.sdk

/** The room entry the page is presenting: submitted, then painted by the page, or cancelled. */
class RoomEntryPresentation {
    class Entry(val entryId: String) {
        var painted = false
    }

    private var current: Entry? = null

    /** Makes the entry current; false for a blank id. */
    fun submit(entryId: String): Boolean {
        if (entryId.isBlank()) return false
        if (current?.entryId != entryId) current = Entry(entryId)
        return true
    }

    fun isCurrent(entryId: String): Boolean = current?.entryId == entryId

    fun readyOrNull(): Entry? = current

    fun markPainted(entryId: String) {
        current?.takeIf { it.entryId == entryId }?.painted = true
    }

    fun cancel(entryId: String): Boolean {
        if (current?.entryId != entryId) return false
        current = null
        return true
    }
}
