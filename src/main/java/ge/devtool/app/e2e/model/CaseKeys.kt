package ge.devtool.app.e2e.model

/** Test-case keys such as `SHOP-T12`: an upper-case project key, `-T`, then digits. */
object CaseKeys {
    private val pattern = Regex("[A-Z][A-Z0-9_]*-T[0-9]+")

    /** True when [key] is a well-formed case key. */
    fun isValid(key: String): Boolean = pattern.matches(key)

    /** Null when [key] is well formed, else why not. */
    fun validate(key: String): String? = when {
        key.isBlank() -> "The case key is empty. Give one like SHOP-T12."
        isValid(key) -> null
        else -> "'$key' isn't a case key: it takes the upper-case project key, -T and the case number, like SHOP-T12."
    }
}
