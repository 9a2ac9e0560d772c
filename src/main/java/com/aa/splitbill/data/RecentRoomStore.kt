/*
 * Stores one room id in private SharedPreferences under a single key. saveRoomId overwrites it,
 * clear removes it, and readRoomId returns null when nothing is stored. Writes use apply, so they
 * complete asynchronously.
 */
package com.aa.splitbill.data

import android.content.Context

/** Remembers the last room this device was in, so the app can offer to continue it. */
class RecentRoomStore(context: Context) {
    private val prefs = context.getSharedPreferences("aa_recent_room", Context.MODE_PRIVATE)

    fun readRoomId(): String? = prefs.getString(KeyRoomId, null)

    fun saveRoomId(roomId: String) {
        prefs.edit().putString(KeyRoomId, roomId).apply()
    }

    fun clear() {
        prefs.edit().remove(KeyRoomId).apply()
    }

    private companion object {
        const val KeyRoomId = "room_id"
    }
}
