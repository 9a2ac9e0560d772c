/*
 * Lists the screens the app can show; AaUiState starts on CreateRoom.
 */
package com.aa.splitbill.ui

enum class AppScreen {
    CreateRoom,
    JoinRoom,
    InviteMembers,
    RoomHome,
    AddBill,
    BillList,
    Settlement,
    Archived
}
