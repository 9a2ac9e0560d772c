/*
 * Names the three states a room can be in: Active, Settling or Archived.
 */
package com.aa.splitbill.domain.model

enum class RoomStatus {
    Active,
    Settling,
    Archived,
}
