package com.beldabex.app

/** Holds the one session that MainActivity starts and DashboardActivity uses. */
object SessionManager {
    val client = RemoteClient()
}
