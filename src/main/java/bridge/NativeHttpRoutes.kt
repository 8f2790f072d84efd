package bridge

/** API paths the native side serves itself (the room's presence heartbeat rides on the IM). */
object NativeHttpRoutes {
    fun isManagedByNative(path: String): Boolean = path.substringBefore('?').trimEnd('/').endsWith("/heartbeat")
}
