/*
 * Describes a one-off result message for the browser UI, and each kind fixes whether it counts as
 * an error.
 */
package pro.jalvalin.resman.ui.browser

sealed interface OperationNotice {
    val isError: Boolean

    data class ZipExtracted(val archiveName: String) : OperationNotice {
        override val isError = false
    }

    data class OperationFailed(val detail: String) : OperationNotice {
        override val isError = true
    }
}
