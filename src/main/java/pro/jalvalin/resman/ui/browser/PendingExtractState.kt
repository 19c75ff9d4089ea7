/*
 * Records an archive awaiting extraction by path and display name, with optional entry paths.
 */
package pro.jalvalin.resman.ui.browser

data class PendingExtractState(
    val archivePath: String,
    val archiveName: String,
    val entryPaths: List<String>?,
)
