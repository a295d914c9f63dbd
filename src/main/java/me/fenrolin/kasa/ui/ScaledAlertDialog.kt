/*
 * Passes its four arguments straight to the Material 3 AlertDialog and leaves every other
 * parameter at its default.
 */
package me.fenrolin.kasa.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable

@Composable
fun ScaledAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) = AlertDialog(onDismissRequest = onDismissRequest, confirmButton = confirmButton, title = title, text = text)
