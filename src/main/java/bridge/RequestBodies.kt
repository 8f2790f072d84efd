package bridge

import org.json.JSONObject

/** The body a page request is sent with: none for GET, the page's body otherwise. */
object RequestBodies {
    fun prepare(method: String, path: String, body: JSONObject?): JSONObject? =
        if (method.equals("GET", ignoreCase = true)) null else body
}
