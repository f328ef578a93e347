/*
 * Gets a country lookup's outcome: a non-empty code, or failure.
 */
package unnamed

interface CountryCallback {
    fun onDetected(countryCode: String)
    fun onFailed()
}
