package pro.jalvalin.resman.domain.model

/**
 * Supported UI languages; [tag] is BCP-47 (`en`, `uk`, `ru`).
 */
enum class AppLanguage(val tag: String) {
    ENGLISH("en"),
    UKRAINIAN("uk"),
    RUSSIAN("ru"),
    ;

    companion object {
        /**
         * Matching ignores case, and any unknown tag yields ENGLISH, never null.
         */
        fun fromTag(tag: String): AppLanguage =
            entries.firstOrNull { it.tag.equals(tag, ignoreCase = true) } ?: ENGLISH
    }
}
