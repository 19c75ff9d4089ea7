package pro.jalvalin.resman.domain.model

/**
 * How to resolve a name conflict at the destination when a copy/move operation
 * encounters an entry whose name already exists there.
 */
enum class ConflictResolution {
    SKIP,

    OVERWRITE,

    KEEP_BOTH,
}
