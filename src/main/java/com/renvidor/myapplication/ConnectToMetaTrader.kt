/*
 * Passes the credentials and server to the repository's MetaTrader connect call and reports the
 * boolean result as a short toast.
 */
package com.renvidor.myapplication

import android.widget.Toast

internal suspend fun connectToMetaTrader(activity: MainActivity, user: String, pass: String, server: String) {
    val success = activity.repository.connectMetaTrader(user, pass, server)
    if (success) {
        Toast.makeText(activity, "Connected to MT5", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(activity, "Connection failed", Toast.LENGTH_SHORT).show()
    }
}
