/*
 * Snapshot of a batch file operation: current item name and item counts.
 */
package pro.jalvalin.resman.domain.model

data class FileOperationProgress(
    val currentItemName: String,
    val processedItems: Int,
    val totalItems: Int,
)
