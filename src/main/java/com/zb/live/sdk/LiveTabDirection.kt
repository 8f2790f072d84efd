package com.zb.live.sdk

/** Direction of a host tab switch the page asks for. */
enum class LiveTabDirection { PREVIOUS, NEXT }
