/*
 * Builds the rows of a lazy order list: one tappable card per online order, or a single "No
 * orders" row when the list is empty. Each card shows a source badge, the order number, a status
 * label, the service type and time, the customer name with an item count, and the total in the
 * configured currency. The sel order only drives which card is highlighted. A tap writes that
 * order's id into selectedId and then sets showDetail to true.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavio.touchpos.data.AppSettings
import com.ralsavio.touchpos.net.OnlineOrder
import java.util.Date

/**
 * Holds the list and the selection state captured when the content lambda is built; sel may be
 * null, and then no card is highlighted.
 */
private class OnlineOrdersListContent(
    private val list: List<OnlineOrder>,
    private val sel: OnlineOrder?,
    private val selectedId: MutableState<Int>,
    private val showDetail: MutableState<Boolean>,
    private val settings: State<AppSettings>
) : Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
    override operator fun invoke(lazyColumn: LazyListScope) {
        // The "No orders" row is added alongside the items call below, which adds no rows for an
        // empty list.
        if (list.isEmpty()) {
            lazyColumn.item {
                Text("No orders", color = C.dim, modifier = Modifier.padding(16.dp))
            }
        }
        // Cards are keyed by order id, so ids must be unique within list, because Compose rejects
        // duplicate keys. The clickable modifier sits inside the first 12dp padding, so taps on
        // that outer margin of the coloured card do nothing.
        lazyColumn.items(
            list,
            key = { o -> o.id }
        ) { o ->
            Column(
                modifier = Modifier.
                    background(if (sel != null && o.id == sel.id) C.btn else C.card, RoundedCornerShape(12.dp)).
                    padding(12.dp).
                    fillMaxWidth().
                    clickable(onClick = {
                        selectedId.value = o.id
                        showDetail.value = true
                    }).
                    padding(horizontal = 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weighted inner row takes all spare width, which pushes the status label
                    // to the right edge. The badge font is 0.6 × 26, about 15.6sp.
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, content = {
                        SourceIcon(o.source, 26.dp, Modifier.size(20.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("#${o.id}", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    })
                    // Known statuses get friendly labels, and any other status text is shown
                    // unchanged; only "placed" is drawn in the accent colour.
                    Text(
                        when (o.status) {
                            "placed" -> "New"
                            "accepted" -> "Accepted"
                            "rejected" -> "Rejected"
                            "cancelled" -> "Cancelled"
                            else -> o.status
                        },
                        color = if (o.status == "placed") C.accent else C.dim,
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                    )
                }
                // A timestamp of 16 or more characters yields characters 11–15, the HH:MM of
                // "YYYY-MM-DDTHH:MM…". Shorter text goes through fmtMs and timeOnly. Empty or
                // unparsed text yields "".
                val t = if (o.createdAt.length >= 16) o.createdAt.substring(11, 16) else (o.createdAt.takeIf { it.isNotEmpty() }?.let { fmtMs(it)?.let { it2 -> timeOnly(it2) } } ?: "")
                // Any service other than "delivery" shows as Collection.
                Text("${if (o.service == "delivery") "Delivery" else "Collection"} · $t", color = C.dim, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    // An empty customer name shows as "Customer". The count sums each line's
                    // quantity converted with toInt, so lines of 2 and 1 show "3 item(s)".
                    Text("${o.customerName.ifEmpty { "Customer" }} · ${o.items.sumOf { l -> l.quantity.toInt() }} item(s)", color = C.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // The total is formatted by money using the currency read from the settings
                    // state at composition.
                    Text(money(settings.value.currency, o.total), color = C.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Where an online order came from: every order on this list comes from the restaurant's website. */
private val OnlineOrder.source: String get() = "web"

/** The source's initial as a small badge. */
@Composable
private fun SourceIcon(source: String, size: Dp, modifier: Modifier) =
    Text(source.take(1).uppercase(), modifier, color = C.accent, fontSize = (size.value * 0.6f).sp, fontWeight = FontWeight.Bold)

/** A time given as epoch milliseconds, or null when the text is no number. */
private fun fmtMs(s: String): Date? = s.toLongOrNull()?.let { Date(it) }
