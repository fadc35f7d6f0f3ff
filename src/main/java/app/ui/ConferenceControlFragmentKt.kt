/*
 * Builds the Compose screen for conference control: a top bar, a preview of a four-way split
 * screen with client labels and drop zones, and a list of connected clients. Client data is pulled
 * from ClientsViewModel, and composables that read its change LiveData recompose when it emits;
 * host commands such as promote, disconnect one and disconnect all go through HostControlGateway.
 * Dragging goes through one DragStateHolder that ContentHost provides via LocalDragState:
 * DragTarget writes data, position and content into it, ContentHost draws a floating copy while a
 * drag runs, and DropArea hands the data over after release. renderSplitDropTarget then assigns
 * the client and updates the selected area, which renderSplitCell uses to pick opaque or
 * transparent quarter images.
 */
package app.ui

import android.util.Log
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.GridCells
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teltetix.ezcastpro.R
import com.teltetix.iezvu.helper.HostControlGateway
import com.teltetix.iezvu.model.ClientInfo
import com.teltetix.iezvu.model.ClientsViewModel
import com.teltetix.iezvu.model.ProtocolType
import com.teltetix.iezvu.model.SplitArea
import app.auth.AppStorage

/**
 * Drag state shared by DragTarget, DropArea and ContentHost's floating copy; only composables
 * inside a ContentHost share the holder it provides, others get the default from this factory
 * instead.
 */
private val LocalDragState = compositionLocalOf { DragStateHolder() }

/**
 * Order matters: the two-column grid in renderSplitPreview lays these out row by row, so 4_1 and
 * 4_2 form the top row and 4_3 and 4_4 the bottom row. renderSplitCell accepts only these four.
 */
val splitAreas =
    listOf(
        SplitArea.SPLIT_AREA_4_1,
        SplitArea.SPLIT_AREA_4_2,
        SplitArea.SPLIT_AREA_4_3,
        SplitArea.SPLIT_AREA_4_4,
    )
val cellColor =
    Color(0xFF0075D8)

/**
 * Wraps content in a full-size Box and provides one DragStateHolder, remembered for this
 * composition, to everything inside. The floating copy is added after content, so it is drawn
 * above it, and only while the holder reports a drag.
 */
@Composable
fun ContentHost(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val state = remember { DragStateHolder() }
    CompositionLocalProvider(LocalDragState provides state) {
        Box(modifier = modifier.fillMaxSize()) {
            content()
            if (state.isDragging) {
                // Measured size of the floating copy; it starts at zero, so until the first layout
                // the copy is placed with its top-left corner on the drag point instead of
                // centred.
                var targetSize by remember { mutableStateOf(IntSize.Zero) }
                // Floating copy of the dragged content that follows the finger
                Box(modifier = Modifier
                    .graphicsLayer {
                        // Centres the copy on the finger: start point plus accumulated offset,
                        // minus half the measured size. Example: start (100, 200), offset (30,
                        // -10) and size 80×40 give translation (90, 170).
                        val offset = state.dragPosition + state.dragOffset
                        translationX = offset.x - targetSize.width / 2
                        translationY = offset.y - targetSize.height / 2
                    }
                    .onGloballyPositioned { targetSize = it.size }
                ) {
                    // Draws the lambda DragTarget stored at drag start; nothing is drawn if none
                    // has been stored.
                    state.draggableComposable?.invoke()
                }
            }
        }
    }
}

/**
 * Top to bottom: overlay-permission dialog, the bar with settings and Clear, the split preview, a
 * shadow divider, a heading and the client list. ContentHost around it gives every drag target and
 * drop area below the same drag state.
 */
@Composable
fun ConferenceControlFragmentComposeScreen(vm: ClientsViewModel) {
    ContentHost(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CheckOverlayPermission()
            ConferenceControlBoardBottom(vm)
            Spacer(modifier = Modifier.height(53.dp))
            renderSplitPreview(vm)
            renderDividerLine()
            Row {
                Text(
                    text = "Device connected",
                    modifier = Modifier.padding(start = 24.dp),
                    color = Color.White
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            ClientList(vm)
        }
    }
}

@Composable
private fun ClientList(vm: ClientsViewModel) {
    // Reading this State, here only in the log, subscribes the list, so it recomposes and calls
    // getClientsInfo again when the LiveData emits; the rows come from the view model, not from
    // the emitted value.
    val clientsChanged by vm.getClientsInfoChanged().observeAsState()
    Log.d("ConferenceControl", "ClientsInfo change: $clientsChanged")
    LazyColumn {
        val clientsInfo = vm.getClientsInfo()
        // With no client info available the list stays empty.
        if (clientsInfo != null) {
            val clients = clientsInfo.clients
            // Rows are addressed by index without a key, so state remembered in a row, such as its
            // dialog flag, stays with the position rather than the client when the list changes.
            items(clients.size) { index ->
                ClientBarRow(clients[index], vm)
            }
        }
    }
}

@Composable
private fun renderDividerLine() {
    // A 4dp gap, then a 31dp band fading from half-transparent black to fully transparent, drawn
    // as a shadow under the preview.
    Spacer(modifier = Modifier.height(4.dp))
    Box(
        modifier = Modifier
            .background(Brush.verticalGradient(listOf(Color(0x80000000), Color(0))))
            .fillMaxWidth(1f)
            .height(31.dp)
    )
}

/**
 * One row per client: projecting marker, the split-position icon for its pos, name and address,
 * and a role icon that opens a confirmation to promote this client to host. Only
 * conference-control and network-display clients can be switched, and the dialog is never shown
 * for the current host.
 */
@Composable
fun ClientBarRow(client: ClientInfo, vm: ClientsViewModel) {
    // Role and status are matched as plain strings, type against the ProtocolType labels.
    val isHost = client.role == "host"
    val isConferenceControl = client.type == ProtocolType.CONFERENCE_CONTROL.label
    val canSwitch = isConferenceControl || client.type == ProtocolType.NETWORK_DISPLAY.label
    val isProjecting = client.status == "projecting"
    val splitCount = vm.getSplitCount()
    Log.d("ConferenceControl", "splitCount: $splitCount  pos: ${client.pos}")

    // Set by the role icon and cleared by either dialog button or a dismiss request.
    val showSwitchDialog = remember { mutableStateOf(false) }

    // All three conditions are checked on each composition, so if the client becomes host or
    // changes type while the flag is set, the dialog is hidden while the flag stays set.
    if (showSwitchDialog.value && !isHost && canSwitch) {
        ShowConfirmDialog(
            msg = "Switch host to ${client.display_name}",
            showDialog = showSwitchDialog,
            onConfirm = {
                HostControlGateway.instance().sendPromoteGuestToHost(client)
                showSwitchDialog.value = false
            },
            confirmText = "Switch",
            onDismiss = { showSwitchDialog.value = false },
            cancelText = "Cancel"
        )
    }

    Row(
        modifier = Modifier
            .size(382.dp, 98.dp)
            .padding(start = 16.dp, end = 16.dp)
            .background(Color(0x73000000), RoundedCornerShape(10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bar icon marks clients whose status is projecting.
        Image(
            painter = painterResource(
                if (isProjecting) R.drawable.ic_client_bar_select
                else R.drawable.ic_client_bar
            ),
            contentDescription = ""
        )

        Box {
            // Shows which part of the split layout this client occupies; getSplitIcon combines the
            // view model's split count with the client's pos.
            Image(
                painter = painterResource(getSplitIcon(splitCount, client.pos)),
                contentDescription = "",
                modifier = Modifier.padding(start = 16.dp)
            )
        }

        Column(modifier = Modifier.weight(1f)) {
            // A missing name falls back to a few spaces instead of nothing.
            Text(
                text = client.display_name ?: "    ",
                modifier = Modifier.padding(start = 20.dp),
                color = Color.White
            )
            Text(
                text = "(${client.ip_address})",
                modifier = Modifier.padding(start = 20.dp),
                color = Color.White
            )
        }

        // Host and guest use different icons; for clients that cannot switch, the icon is drawn
        // fully transparent but keeps its space, so rows stay aligned, and its click handler is
        // disabled.
        val roleRes = if (isHost) {
            R.drawable.ic_host
        } else {
            R.drawable.ic_guest
        }

        // Only clients that can take over the host role show a clickable role icon
        Image(
            painter = painterResource(roleRes),
            contentDescription = "",
            modifier = Modifier
                .padding(end = 38.dp)
                .clickable(enabled = canSwitch) { showSwitchDialog.value = true }
                .alpha(if (canSwitch) 1f else 0f)
        )
    }
}

/**
 * Maps the split count and a client's pos, counted from 1, to a layout icon: 2 splits give left or
 * right for pos 1 and 2, 4 splits give the quarters top-left, top-right, bottom-left,
 * bottom-right, and 1 split gives its icon for pos 1. Any other count, or a pos out of range such
 * as pos 3 with 2 splits or pos 0, falls back to the full-rectangle icon.
 */
@Composable
private fun getSplitIcon(splitCount: Int, pos: Int): Int {
    return when (splitCount) {
        2 -> when (pos) {
            1 -> R.drawable.ic_rectangle_2_left
            2 -> R.drawable.ic_rectangle_2_right
            else -> R.drawable.ic_rectangle_full
        }

        4 -> when (pos) {
            1 -> R.drawable.ic_rectangle_4_top_left
            2 -> R.drawable.ic_rectangle_4_top_right
            3 -> R.drawable.ic_rectangle_4_bottom_left
            4 -> R.drawable.ic_rectangle_4_bottom_right
            else -> R.drawable.ic_rectangle_full
        }

        1 -> when (pos) {
            1 -> R.drawable.ic_ic_rectangle_1
            else -> R.drawable.ic_rectangle_full
        }

        else -> R.drawable.ic_rectangle_full
    }
}

/**
 * Draws one quarter of the preview, choosing between its opaque and transparent image. Each
 * quarter is covered by its own area, one half area and the full area 1_1; half area 2_1 is shared
 * by 4_1 and 4_3, and 2_2 by 4_2 and 4_4.
 */
@Composable
fun renderSplitCell(
    cell: SplitArea,
    vm: ClientsViewModel
) {
    // Both observations subscribe the cell, so it redraws when clients or the selected area
    // change; isDragging is read from the shared holder but only logged.
    val clientsChanged by vm.getClientsInfoChanged().observeAsState()
    val selectedArea = vm.getAreaLiveData().observeAsState().value
    val isDragging = LocalDragState.current.isDragging
    Log.d("eeee", "Split cell area change to $selectedArea " +
            "isDragging $isDragging " +
            "change $clientsChanged")

    // Only the four quarter areas are valid cells; any other value throws IllegalStateException.
    val iconRes = when (cell) {
        SplitArea.SPLIT_AREA_4_1 -> getCellIconRes(
            area = selectedArea,
            transparentIcon = R.drawable.ic_top_left_transparent,
            defaultIcon = R.drawable.ic_top_left,
            isSelectedArea = setOf(
                SplitArea.SPLIT_AREA_4_1,
                SplitArea.SPLIT_AREA_2_1,
                SplitArea.SPLIT_AREA_1_1
            ),
            clients = vm
        )

        SplitArea.SPLIT_AREA_4_2 -> getCellIconRes(
            area = selectedArea,
            transparentIcon = R.drawable.ic_top_right_transparent,
            defaultIcon = R.drawable.ic_top_right,
            isSelectedArea = setOf(
                SplitArea.SPLIT_AREA_4_2,
                SplitArea.SPLIT_AREA_2_2,
                SplitArea.SPLIT_AREA_1_1
            ),
            clients = vm
        )

        SplitArea.SPLIT_AREA_4_3 -> getCellIconRes(
            area = selectedArea,
            transparentIcon = R.drawable.ic_bottom_left_transparent,
            defaultIcon = R.drawable.ic_bottom_left,
            isSelectedArea = setOf(
                SplitArea.SPLIT_AREA_4_3,
                SplitArea.SPLIT_AREA_2_1,
                SplitArea.SPLIT_AREA_1_1
            ),
            clients = vm
        )

        SplitArea.SPLIT_AREA_4_4 -> getCellIconRes(
            area = selectedArea,
            transparentIcon = R.drawable.ic_bottom_right_transparent,
            defaultIcon = R.drawable.ic_bottom_right,
            isSelectedArea = setOf(
                SplitArea.SPLIT_AREA_4_4,
                SplitArea.SPLIT_AREA_2_2,
                SplitArea.SPLIT_AREA_1_1
            ),
            clients = vm
        )

        else -> throw IllegalStateException("Unhandled cell id")
    }

    Image(
        painter = painterResource(iconRes),
        contentDescription = ""
    )
}

// The cell is opaque when the selected area covers it, or when nothing is selected
// and one of its covering areas has a client; otherwise it is drawn transparent.
@Composable
private fun getCellIconRes(
    area: SplitArea?,
    isSelectedArea: Set<SplitArea>,
    transparentIcon: Int,
    defaultIcon: Int,
    clients: ClientsViewModel
): Int {
    // Worked cases for cell 4_1 (set 4_1, 2_1, 1_1): selected 2_1 gives isSelected true, opaque;
    // selected 4_2 is not in the set and not NONE, transparent; NONE with a client in 2_1 gives
    // opaque; NONE and no client anywhere in the set gives transparent. A null area, before the
    // LiveData holds a value, is neither selected nor NONE, so the cell is transparent.
    val isSelected = isSelectedArea.contains(area)
    // Queries the view model once per covering area on every call; true if any of them holds a
    // client.
    val clientInArea = isSelectedArea.any {
        clients.getClientInArea(it) != null
    }
    return if (!isSelected &&
        (area != SplitArea.SPLIT_AREA_NONE || !clientInArea)
    ) {
        transparentIcon
    } else {
        defaultIcon
    }
}

/**
 * Stacks, in drawing order, the monitor and rack images, the grid of quarter images, the client
 * labels from renderInfoChange and, on top, the drop zones. All overlay layers are fixed at
 * 322×165dp so their regions line up.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun renderSplitPreview(vm: ClientsViewModel) {
    // Drop zones, one row per entry: each row gets a third of the 165dp height, 55dp, and splits
    // 322dp equally among its areas, so the top and bottom rows hold two 161dp quarter zones and
    // the middle row three zones of about 107dp for the left half, full screen and right half.
    val tableFactor =
        arrayOf(
            arrayOf(
                SplitArea.SPLIT_AREA_4_1,
                SplitArea.SPLIT_AREA_4_2,
            ),
            arrayOf(
                SplitArea.SPLIT_AREA_2_1,
                SplitArea.SPLIT_AREA_1_1,
                SplitArea.SPLIT_AREA_2_2,
            ),
            arrayOf(
                SplitArea.SPLIT_AREA_4_3,
                SplitArea.SPLIT_AREA_4_4,
            )
        )
    Box(modifier = Modifier.wrapContentSize(Alignment.Center)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(id = R.drawable.ic_monitor), contentDescription = null)
            Image(painter = painterResource(id = R.drawable.ic_rack), contentDescription = null)
        }
        // Two fixed columns place splitAreas in reading order, two per row.
        LazyVerticalGrid(cells = GridCells.Fixed(2), modifier = Modifier.size(322.dp, 165.dp)) {
            val areas = splitAreas
            items(areas.size) {
                renderSplitCell(cell = areas[it], vm = vm)
            }
        }
        Box(modifier = Modifier.size(322.dp, 165.dp)) {
            renderInfoChange(vm)

            Column(modifier = Modifier.size(322.dp, 165.dp)) {
                // The index is not used; each inner array becomes one weighted Row.
                tableFactor.forEachIndexed { _, columns ->
                    Row(modifier = Modifier.weight(1f)) {
                        for (column in columns) {
                            // Each zone learns whether the drag point is inside it and, only after
                            // a release inside it, receives the dragged ClientInfo.
                            DropArea<ClientInfo>(
                                Modifier.weight(1f).fillMaxHeight(1f)
                            ) { isInBound, dropData ->
                                renderSplitDropTarget(isInBound, dropData, column, vm)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Makes content draggable after a long press: on start it records the data, the window position of
 * the touch and the content lambda in the shared holder, then only dragOffset changes while
 * dragging. End and cancel both clear isDragging and the offset but leave dataToDrop set, which is
 * what lets a DropArea under the point pick the data up.
 */
@Composable
fun <T> DragTarget(
    modifier: Modifier,
    dataToDrop: T,
    content: @Composable () -> Unit
) {
    // Window position of this box's top-left corner, refreshed on every layout; adding the touch's
    // local position to it gives a window-relative drag start.
    var currentPosition by remember { mutableStateOf(Offset.Zero) }
    val currentState = LocalDragState.current
    Box(modifier = modifier
        .onGloballyPositioned {
            currentPosition = it.localToWindow(Offset.Zero)
        }
        .pointerInput(Unit) {
            // Keyed on Unit, the gesture coroutine is not restarted on recomposition;
            // currentPosition is read through state, while dataToDrop and content are the values
            // captured when the coroutine started.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    currentState.dataToDrop = dataToDrop
                    currentState.isDragging = true
                    currentState.dragPosition = currentPosition + it
                    currentState.draggableComposable = content
                },
                onDragEnd = {
                    currentState.isDragging = false
                    currentState.dragOffset = Offset.Zero
                },
                onDragCancel = {
                    currentState.isDragging = false
                    currentState.dragOffset = Offset.Zero
                },
                onDrag = { change, dragAmount ->
                    change.consumeAllChanges()
                    currentState.dragOffset += Offset(dragAmount.x, dragAmount.y)
                }
            )
        }) {
        // The content stays in place while ContentHost's copy follows the finger; deltas
        // accumulate, so moves of (5, 0) and (3, -2) from a start of (100, 200) put the drag point
        // at (108, 198).
        content()
    }
}

/**
 * Reports whether the current drag point lies inside this box's window bounds, and passes the
 * holder's data only when it does and no drag is active. The check runs in onGloballyPositioned,
 * so it is refreshed on layout passes of this box.
 */
@Composable
fun <T> DropArea(
    modifier: Modifier,
    content: @Composable BoxScope.(Boolean, T?) -> Unit
) {
    val dragInfo = LocalDragState.current
    val dragPosition = dragInfo.dragPosition
    val dragOffset = dragInfo.dragOffset
    // Holds the last bounds check for the next composition; it starts false, so a newly placed
    // area reports no hit before its first layout.
    var isInBounds by remember { mutableStateOf(false) }

    Box(modifier = modifier
        .onGloballyPositioned { coordinates ->
            coordinates.boundsInWindow().let { rect ->
                isInBounds = rect.contains(dragPosition + dragOffset)
            }
        }) {
        // Data is only handed over once the drag has ended over this area
        @Suppress("UNCHECKED_CAST")
        val data = if (isInBounds && !dragInfo.isDragging) dragInfo.dataToDrop as T? else null
        content(isInBounds, data)
    }
}

/**
 * Shows a dialog offering to request the draw-over-other-apps permission when AppStorage reports
 * it missing.
 */
@Composable
fun CheckOverlayPermission() {
    val context = LocalContext.current
    val shouldShowDialog = !AppStorage.canDrawOverlays(context)
    // remember keeps only the first composition's result; later checks neither reopen nor close
    // the dialog, and either button closes it.
    val isDialogVisible = remember { mutableStateOf(shouldShowDialog) }

    if (isDialogVisible.value) {
        ExitDialog(
            onDismiss = { isDialogVisible.value = false },
            onExit = {
                AppStorage.requestOverlay(context)
                isDialogVisible.value = false
            }
        )
    }
}

/**
 * Back press and outside taps are turned off, so the dialog closes only through its Exit and
 * Cancel buttons, which call onExit and onDismiss.
 */
@Composable
fun ExitDialog(onDismiss: () -> Unit, onExit: () -> Unit) {
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(8.dp),
            shape = RoundedCornerShape(10.dp),
            elevation = 8.dp
        ) {
            Column(modifier = Modifier.padding(8.dp)) {
                TextButton(onClick = { onExit() }) {
                    Text(text = "Exit")
                }
                TextButton(onClick = { onDismiss() }) {
                    Text(text = "Cancel")
                }
            }
        }
    }
}

/**
 * Runs while each drop zone composes: a drop inside assigns the client to this area, then the zone
 * updates the view model's selected area. A zone clears the selection only when the selected area
 * is its own.
 */
@Composable
fun renderSplitDropTarget(
    isInBound: Boolean,
    dropData: ClientInfo?,
    splitScreenArea: SplitArea,
    vm: ClientsViewModel
) {
    val dropped = remember { mutableStateOf(false) }
    val currentClient = remember { mutableStateOf<ClientInfo?>(null) }
    currentClient.value = vm.getClientInArea(splitScreenArea)

    // Both hold only in compositions after a release inside this zone, because DropArea passes
    // data only when no drag is active.
    if (dropData != null && isInBound) {
        dropped.value = true
        vm.assignClientToArea(splitScreenArea, dropData)
        // The dropped client is handed over once; later recompositions see no drop data.
        LocalDragState.current.dataToDrop = null
    }

    // While the drag point is inside, this area becomes the selected one, which makes
    // renderSplitCell draw the quarters it covers opaque.
    if (isInBound) {
        vm.selectArea(splitScreenArea)
    } else if (splitScreenArea == vm.getAreaLiveData().value) {
        vm.selectArea(SplitArea.SPLIT_AREA_NONE)
    }
}

/**
 * Overlays the name and address of each of the seven areas in the same 322×165dp box; tapping a
 * label stores its area and opens a confirmation to disconnect that client. The full area sits
 * centred, the half areas share a vertically centred row, and the quarters take two half-height
 * rows.
 */
@Composable
private fun renderInfoChange(vm: ClientsViewModel) {
    // Reading the observed value in the log subscribes this overlay, so the getClientInArea calls
    // below run again when the LiveData emits.
    val clientsChanged by vm.getClientsInfoChanged().observeAsState()
    Log.d("ConferenceControl", "info change $clientsChanged")
    val showDisconnectDialog = remember { mutableStateOf(false) }
    // Area of the label tapped last; starts at NONE.
    val selected = remember { mutableStateOf(SplitArea.SPLIT_AREA_NONE) }

    if (showDisconnectDialog.value) {
        // Looked up on each composition, so if the area has emptied the dialog stays hidden
        // although the flag is set.
        val client = vm.getClientInArea(selected.value)
        if (client != null) {
            ShowConfirmDialog(
                msg = "Disconnect ${client.display_name}",
                showDialog = showDisconnectDialog,
                onConfirm = {
                    showDisconnectDialog.value = false
                    HostControlGateway.instance().sendDisconnectSpecificClient(client)
                },
                confirmText = "Disconnect",
                onDismiss = {
                    showDisconnectDialog.value = false
                },
                cancelText = "Cancel"
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize(1f)) {
        Column(
            modifier = Modifier.fillMaxSize().wrapContentSize().clickable {
                selected.value = SplitArea.SPLIT_AREA_1_1
                showDisconnectDialog.value = true
            },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            val client = vm.getClientInArea(SplitArea.SPLIT_AREA_1_1)
            // An empty area shows empty strings for name and address.
            var name = ""
            var ip = ""
            client?.let {
                name = it.display_name
                ip = it.ip_address
            }
            Text(text = name, modifier = Modifier.wrapContentSize(), color = Color.White)
            Text(text = ip, color = Color.White)
        }
        Row(
            modifier = Modifier.fillMaxHeight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            listOf(SplitArea.SPLIT_AREA_2_1, SplitArea.SPLIT_AREA_2_2).forEach { area ->
                Column(
                    modifier = Modifier.weight(1f).wrapContentSize().clickable {
                        selected.value = area
                        showDisconnectDialog.value = true
                    },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val client = vm.getClientInArea(area)
                    var name = ""
                    var ip = ""
                    client?.let {
                        name = it.display_name
                        ip = it.ip_address
                    }
                    Text(text = name, color = Color.White)
                    Text(text = ip, color = Color.White)
                }
            }
        }
        Column(modifier = Modifier.fillMaxHeight(1f)) {
            Row(
                modifier = Modifier.weight(0.5f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                listOf(SplitArea.SPLIT_AREA_4_1, SplitArea.SPLIT_AREA_4_2).forEach { area ->
                    Column(
                        modifier = Modifier.weight(1f).wrapContentSize().clickable {
                            selected.value = area
                            showDisconnectDialog.value = true
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val client = vm.getClientInArea(area)
                        var name = ""
                        var ip = ""
                        client?.let {
                            name = it.display_name
                            ip = it.ip_address
                        }
                        Text(text = name, color = Color.White)
                        Text(text = ip, color = Color.White)
                    }
                }
            }
            Row(
                modifier = Modifier.weight(0.5f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                listOf(SplitArea.SPLIT_AREA_4_3, SplitArea.SPLIT_AREA_4_4).forEach { area ->
                    Column(
                        modifier = Modifier.weight(1f).wrapContentSize().clickable {
                            selected.value = area
                            showDisconnectDialog.value = true
                        },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val client = vm.getClientInArea(area)
                        var name = ""
                        var ip = ""
                        client?.let {
                            name = it.display_name
                            ip = it.ip_address
                        }
                        Text(text = name, color = Color.White)
                        Text(text = ip, color = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * Top bar with a settings icon, a centred title and a Clear action that asks to disconnect every
 * device.
 */
@Composable
fun ConferenceControlBoardBottom(vm: ClientsViewModel) {
    val showDisconnectDialog = remember { mutableStateOf(false) }

    // The dialog needs both the flag and at least one projecting client on this composition; only
    // the dialog's buttons clear the flag.
    if (showDisconnectDialog.value && vm.hasProjectingClient()) {
        ShowConfirmDialog(
            msg = "Disconnect all device?",
            showDialog = showDisconnectDialog,
            onConfirm = {
                showDisconnectDialog.value = false
                HostControlGateway.instance().sendDisconnectAll()
            },
            confirmText = "Disconnect",
            onDismiss = { showDisconnectDialog.value = false },
            cancelText = "Cancel"
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth(1f).height(56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.ic_host_control_settings),
            contentDescription = "",
            modifier = Modifier
                .padding(start = 40.dp)
                .fillMaxHeight()
                .clickable { vm.openHostControlSettings() }
        )
        // Equal weighted spacers on both sides centre the title between the icon and Clear.
        Spacer(modifier = Modifier.weight(1f))
        Text("Conference control", color = Color.White)
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "Clear",
            modifier = Modifier.padding(end = 32.dp).clickable {
                showDisconnectDialog.value = true
            },
            color = Color.White
        )
    }
}

/**
 * Shows an AlertDialog only while showDialog is true. Without onDismiss there is no cancel button
 * and a dismiss request just sets showDialog to false; with it, both the cancel button and dismiss
 * requests call onDismiss. onConfirm is passed through unchanged, so callers close the dialog
 * themselves.
 */
@Composable
fun ShowConfirmDialog(
    msg: String,
    showDialog: MutableState<Boolean>,
    onConfirm: () -> Unit,
    confirmText: String,
    onDismiss: (() -> Unit)? = null,
    cancelText: String? = null
) {
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = onDismiss ?: { showDialog.value = false },
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text(confirmText)
                }
            },
            dismissButton = if (onDismiss == null) null else {
                {
                    TextButton(onClick = onDismiss) {
                        // A null cancelText leaves the button label empty.
                        Text(cancelText ?: "")
                    }
                }
            },
            text = {
                Text(msg)
            },
            backgroundColor = Color(0xFFF3F3F3)
        )
    }
}
