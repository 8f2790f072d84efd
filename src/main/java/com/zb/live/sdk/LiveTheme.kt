/*
 * Two display themes, light and dark, as a plain enum with no members of its own.
 */
package com.zb.live.sdk

enum class LiveTheme { LIGHT, DARK }
