package pro.jalvalin.resman.domain.model

/**
 * Fields the file list can be sorted by.
 */
enum class SortField {
    NAME,
    SIZE,
    DATE,
    /**
     * Compares extensions ignoring case; equal extensions fall back to name order.
     */
    TYPE,
}
