/*
 * Renders the body of a reminder time prompt: a line naming the day, then hour and minute fields
 * side by side. Both fields read and write caller-owned MutableState strings directly, so the
 * caller keeps the typed text across recompositions and reads it from there.
 */
package de.jw69.todo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Time-of-day picker body for the reminder dialog. */
@Composable
private fun ReminderTimeDialogContent(
    dayLabel: String,
    hour: MutableState<String>,
    minute: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The day label is a format argument to rem_time_at, so where it shows up in the sentence
        // depends on that string resource.
        Text(
            stringResource(R.string.rem_time_at, dayLabel),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each edit keeps only digits and then the first two of them, so typing or pasting
            // "1a23" yields "12" and "7:45" yields "74". The number keyboard is only a hint, and
            // this filter is what limits the content.
            OutlinedTextField(
                value = hour.value,
                onValueChange = { hour.value = it.filter(Char::isDigit).take(2) },
                modifier = Modifier.width(90.dp).testTag("reminderHour"),
                label = { Text(stringResource(R.string.rem_hour)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            // The minute field uses the same two-digit filter, so "5x9" becomes "59".
            OutlinedTextField(
                value = minute.value,
                onValueChange = { minute.value = it.filter(Char::isDigit).take(2) },
                modifier = Modifier.width(90.dp).testTag("reminderMinute"),
                label = { Text(stringResource(R.string.rem_minute)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
    }
}
