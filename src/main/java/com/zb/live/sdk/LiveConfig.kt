package com.zb.live.sdk

import app.ixlevan.IxleVanConfig
import app.snapshot.AssertionProvider

/**
 * Host settings for the SDK: the live app id and host uid, the live API base URL, whether debug
 * logging is on, the domain pool configuration (null: the base URL only), the login assertion
 * provider, the origin the assertion is issued for, and whether a feed preview upgrades in place
 * to its room (seamless enter).
 */
class LiveConfig @JvmOverloads constructor(
    val appId: String,
    val hostUid: String,
    val apiBaseUrl: String,
    val debuggable: Boolean,
    val poolConfig: IxleVanConfig?,
    val assertionProvider: AssertionProvider,
    val loginOrigin: String,
    val seamlessEnter: Boolean = true,
)
