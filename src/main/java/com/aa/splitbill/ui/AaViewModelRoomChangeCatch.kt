package com.aa.splitbill.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forgets the observed room once the room change flow fails. */
private class AaViewModelRoomChangeCatch(
    private val viewModel: AaViewModel
) {
    suspend operator fun invoke(collector: FlowCollector<Unit>, throwable: Throwable) {
        // Clears the id so the failed room no longer counts as observed.
        viewModel.observedRoomId = null
    }
}
