package com.aa.splitbill.ui

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes the room on every change signal. */
private class AaViewModelRoomChangeCollector(
    private val viewModel: AaViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Signals carry no data, so every emission refetches the room.
        viewModel.refreshRoomIfNeeded(true, true)
    }
}
