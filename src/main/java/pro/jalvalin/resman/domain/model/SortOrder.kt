package pro.jalvalin.resman.domain.model

/**
 * Represents a sort configuration for the file list.
 */
data class SortOrder(val field: SortField = SortField.NAME, val direction: SortDirection = SortDirection.ASCENDING)
