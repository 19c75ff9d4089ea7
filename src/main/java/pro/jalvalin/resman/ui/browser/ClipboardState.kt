/*
 * Holds the paths marked for a later paste and whether they will be copied or moved.
 */
package pro.jalvalin.resman.ui.browser

import pro.jalvalin.resman.domain.model.ClipboardMode

data class ClipboardState(
    val paths: List<String>,
    val mode: ClipboardMode,
)
