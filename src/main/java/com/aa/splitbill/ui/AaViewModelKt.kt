@file:JvmName("AaViewModelKt")

package com.aa.splitbill.ui

import com.aa.splitbill.domain.model.RoomStatus

/**
 * Only in-room screens return true. CreateRoom, JoinRoom and Archived never refresh.
 */
internal fun AppScreen.shouldRefreshRoom(): Boolean =
    when (this) {
        AppScreen.InviteMembers,
        AppScreen.RoomHome,
        AppScreen.AddBill,
        AppScreen.BillList,
        AppScreen.Settlement -> true
        AppScreen.CreateRoom,
        AppScreen.JoinRoom,
        AppScreen.Archived -> false
    }

internal fun targetScreenForRoomStatus(status: RoomStatus, currentScreen: AppScreen): AppScreen =
    when (status) {
        // A room back to Active leaves Settlement for BillList. Any other screen is kept.
        RoomStatus.Active -> if (currentScreen == AppScreen.Settlement) AppScreen.BillList else currentScreen
        RoomStatus.Settling -> AppScreen.Settlement
        RoomStatus.Archived -> AppScreen.Archived
    }
