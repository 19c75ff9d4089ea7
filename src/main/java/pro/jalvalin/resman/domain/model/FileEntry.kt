package pro.jalvalin.resman.domain.model

/**
 * Represents a single filesystem entry (file or directory) presented in the UI.
 */
data class FileEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val lastModifiedMillis: Long,
    val extension: String,
    val isHidden: Boolean,
    val childCount: Int? = null,
)
