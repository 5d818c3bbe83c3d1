package de.jw69.todo

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Scroll the grid to the currently-selected icon. [pitchPx] is the row pitch
 * in px used to translate the icon position into a scroll offset.
 */
internal suspend fun ListEditorDialogScrollToIcon(gridState: ScrollState, columns: Int, pitchPx: Int,
    icon: MutableState<String?>) {
    val idx = icon.value?.let(LIST_ICONS::indexOf) ?: -1
    // For example, index 7, columns 4, pitch 100 scrolls to 200. A null or unknown icon gives -1
    // and no scroll. A zero columns value would throw.
    if (idx >= 0) gridState.scrollTo(((idx + 1) / columns) * pitchPx)
}
