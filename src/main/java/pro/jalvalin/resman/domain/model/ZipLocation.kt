/*
 * Pairs an archive file path with a path inside it, which defaults to empty.
 */
package pro.jalvalin.resman.domain.model

data class ZipLocation(
    val archivePath: String,
    val innerPath: String = "",
)
