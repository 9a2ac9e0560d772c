/*
 * Names the three states a member can hold; Member.isActive accepts only Active.
 */
package com.aa.splitbill.domain.model

enum class MemberStatus {
    Active,
    Left,
    Archived,
}
