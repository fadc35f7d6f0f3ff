/*
 * Draws one client's bar through renderClientBar for the ClientInfo and ClientsViewModel given at
 * construction; DeviceItemsList hands it to DragTarget as that row's content.
 */
package app.ui

import a0.i_2
import com.teltetix.iezvu.model.ClientInfo
import com.teltetix.iezvu.model.ClientsViewModel
import kotlin.jvm.internal.Lambda

internal class DeviceItemContent(
    private val client: ClientInfo,
    private val viewModel: ClientsViewModel
) : Lambda<Unit>(2), Function2<i_2?, Int, Unit> {
    override fun invoke(composer: i_2?, changed: Int) {
        // Drawing happens whenever (changed & 0xb) != 2: for changed = 3 the result is 3 xor 2 =
        // 1, so it draws, while for changed = 2 only a false h() leads to drawing.
        if (changed and 0xb xor 2 != 0 || !composer!!.h()) {

            renderClientBar(client, viewModel, composer, 72)
        } else {
            composer.D()
        }
    }
}
