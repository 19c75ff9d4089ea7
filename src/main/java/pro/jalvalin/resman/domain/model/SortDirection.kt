/*
 * Sort direction; FileSorter negates the field comparison for DESCENDING.
 */
package pro.jalvalin.resman.domain.model

enum class SortDirection {
    ASCENDING,
    DESCENDING,
}
