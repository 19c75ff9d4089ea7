package pro.jalvalin.resman.domain.model

/**
 * What happens to entries on paste.
 */
enum class ClipboardMode {
    COPY,
    MOVE,
}
