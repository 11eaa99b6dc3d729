/*
 * Draws one tappable quick-note chip that adds or removes its phrase in the shared note text. The
 * chip is shown blue while the phrase appears anywhere in the note.
 */
package com.ralsavio.touchpos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NoteDialogQuickNoteChip(private val t: MutableState<String>) {
    @Composable
    operator fun invoke(i: Int) {
        val q = QUICK_NOTES[i]
        // The match ignores case, so a hand-typed phrase in another case also counts as present
        // and is removed on tap.
        val inUse = t.value.contains(q, ignoreCase = true)
        Box(Modifier.padding(end = 8.dp, bottom = 8.dp).clip(RoundedCornerShape(10.dp))
            .background(if (inUse) C.blue else hex("#36363C"))
            .clickable {
                val cur = t.value
                val trimmed = cur.trim()
                val nxt = when {
                    // Removes every occurrence regardless of case, collapses the leftover ", ,"
                    // and strips spaces and commas at the edges; for example, "A, Q, B" becomes
                    // "A, , B" and then "A, B".
                    inUse -> cur.replace(q, "", true).replace(", ,", ",").trim(' ', ',')
                    // An empty note gets the bare phrase, with no leading comma.
                    trimmed.isEmpty() -> q
                    else -> "$trimmed, $q"
                }
                t.value = nxt
            }.padding(horizontal = 14.dp, vertical = 11.dp)) {
            Text(q, color = if (inUse) Color.White else Color.White.copy(0.8f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
