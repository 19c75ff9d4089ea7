package pro.jalvalin.resman.ui.browser

/** One segment of the browser's breadcrumb path. */
data class BreadcrumbSegment(
    val label: String,
    val path: String,
    val isRoot: Boolean,
    /** Path inside an archive; null when the segment is a plain filesystem path. */
    val zipInnerPath: String? = null,
)
