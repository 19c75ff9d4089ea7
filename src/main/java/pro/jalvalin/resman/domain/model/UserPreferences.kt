/*
 * Immutable theme and language settings, defaulting to light mode and English.
 */
package pro.jalvalin.resman.domain.model

data class UserPreferences(
    val themeMode: AppThemeMode = AppThemeMode.LIGHT,
    val language: AppLanguage = AppLanguage.ENGLISH,
)
