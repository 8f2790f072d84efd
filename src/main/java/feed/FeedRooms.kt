package feed

import app.feed.FeedRoom
import org.json.JSONArray

/** Rooms of a feed page as the page sends them. */
object FeedRooms {
    /** Entries without a room id are skipped; the preview credentials are optional. */
    fun parse(rooms: JSONArray): List<FeedRoom> = (0 until rooms.length()).mapNotNull { i ->
        val room = rooms.optJSONObject(i) ?: return@mapNotNull null
        val roomId = room.opt("roomId")?.takeIf { it != org.json.JSONObject.NULL }?.toString()
            ?: room.opt("room_id")?.takeIf { it != org.json.JSONObject.NULL }?.toString()
        roomId?.takeIf { it.isNotBlank() }?.let {
            FeedRoom(
                roomId = it,
                rtcChannel = room.optString("rtcChannel").ifBlank { room.optString("rtc_channel") },
                rtcToken = room.optString("rtcToken").ifBlank { room.optString("rtc_token") },
                rtcUid = room.optInt("uid", room.optInt("rtc_token_uid")),
                hostUid = room.optInt("hostUid", room.optInt("rtc_host_uid")),
            )
        }
    }
}
