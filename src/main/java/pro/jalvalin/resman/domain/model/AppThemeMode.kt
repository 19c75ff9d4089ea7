package pro.jalvalin.resman.domain.model

/**
 * Supported visual themes for the app.
 */
enum class AppThemeMode {
    /**
     * Entry names are persisted as strings, so renaming one resets saved choices to LIGHT.
     */
    LIGHT,
    DARK,
    E_INK
}
