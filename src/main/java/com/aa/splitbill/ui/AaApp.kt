/*
 * Root composable that builds the app's single view model, shows whichever screen its UI state
 * names and overlays a short-lived message on top. Each screen gets the whole state plus
 * view-model method references as callbacks, so user actions go to the view model and come back as
 * a new state that recomposes the matching branch. The message is shared state: any action that
 * sets it shows a banner, and a timed effect here clears it after 1800 ms.
 */
package com.aa.splitbill.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.aa.splitbill.ui.screen.AddBillScreen
import com.aa.splitbill.ui.screen.ArchivedScreen
import com.aa.splitbill.ui.screen.BillListScreen
import com.aa.splitbill.ui.screen.CreateRoomScreen
import com.aa.splitbill.ui.screen.InviteMembersScreen
import com.aa.splitbill.ui.screen.JoinRoomScreen
import com.aa.splitbill.ui.screen.RoomHomeScreen
import com.aa.splitbill.ui.screen.SettlementScreen
import kotlinx.coroutines.delay

@Composable
fun AaApp() {
    val context = LocalContext.current.applicationContext
    // The factory is remembered per application context so recomposition does not build a new one,
    // and viewModel() hands back the same instance for this owner across recompositions.
    val factory = remember(context) { AaViewModelFactory(context) }
    val viewModel: AaViewModel = viewModel(factory = factory)
    // Each value emitted by the state flow recomposes this function, which re-selects the screen
    // and redraws the message.
    val state by viewModel.uiState.collectAsState()
    val message = state.message

    // Hide the top message automatically after a short delay
    LaunchedEffect(message) {
        // The effect restarts whenever the message changes and cancels any pending delay, so each
        // new message gets the full 1800 ms; for example, message A at 0 ms and B at 1000 ms means
        // A is never cleared on its own and B clears at 2800 ms. A null message starts no timer.
        if (state.message != null) {
            delay(1800)
            // Reached only if the delay finishes without the effect being cancelled by a newer
            // message.
            viewModel.clearMessage()
        }
    }

    Scaffold { padding ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The scaffold insets go only to the screen content, while the message overlay uses
            // status bar padding instead.
            val contentModifier = Modifier.padding(padding)
            // Only one screen is composed at a time, so changing state.screen disposes the
            // previous screen along with any state it remembered locally.
            when (state.screen) {
                AppScreen.CreateRoom -> CreateRoomScreen(
                    state = state,
                    onCreate = viewModel::createRoom,
                    onJoin = viewModel::showJoinRoom,
                    onContinue = viewModel::continueRecentRoom,
                    modifier = contentModifier
                )

                AppScreen.JoinRoom -> JoinRoomScreen(
                    state = state,
                    onBack = viewModel::showCreateRoom,
                    onPreview = viewModel::previewRoomByInvite,
                    onConfirm = viewModel::confirmJoinRoom,
                    onCancelPreview = viewModel::dismissInvitePreview,
                    modifier = contentModifier
                )

                AppScreen.InviteMembers -> InviteMembersScreen(
                    state = state,
                    onDone = viewModel::enterRoomFromInvite,
                    onNewInvite = viewModel::refreshInviteCode,
                    onDeleteMember = viewModel::removeMember,
                    modifier = contentModifier
                )

                AppScreen.RoomHome -> RoomHomeScreen(
                    state = state,
                    onAddBill = viewModel::showAddBill,
                    onBillList = viewModel::showBillList,
                    onDeleteRoom = viewModel::leaveRoom,
                    modifier = contentModifier
                )

                AppScreen.AddBill -> AddBillScreen(
                    state = state,
                    onBack = viewModel::backToRoom,
                    onCreateBill = viewModel::createBill,
                    modifier = contentModifier
                )

                AppScreen.BillList -> BillListScreen(
                    state = state,
                    onBack = viewModel::backToRoom,
                    onAddBill = viewModel::showAddBill,
                    onSettlement = viewModel::showSettlement,
                    onDeleteBill = viewModel::deleteBill,
                    modifier = contentModifier
                )

                AppScreen.Settlement -> SettlementScreen(
                    state = state,
                    onModify = viewModel::reopenForEditing,
                    onArchiveRequest = viewModel::showArchiveConfirm,
                    onCancelArchive = viewModel::dismissArchiveConfirm,
                    onArchive = viewModel::archiveRoom,
                    modifier = contentModifier
                )

                AppScreen.Archived -> ArchivedScreen(
                    state = state,
                    onCreateRoom = viewModel::showCreateRoom,
                    modifier = contentModifier
                )
            }

            // Placed after the screen in the same Box, so it draws above the content, centered at
            // the top.
            TopMessage(
                message = state.message,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 12.dp)
            )
        }
    }
}

@Composable
private fun TopMessage(message: String?, modifier: Modifier = Modifier) {
    // Returning early emits nothing, so no empty surface is left on screen when there is no
    // message.
    if (message == null) return

    // Shadow elevation with zero tonal elevation keeps the plain surface color while still lifting
    // the banner visually from the content beneath.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium
        )
    }
}
