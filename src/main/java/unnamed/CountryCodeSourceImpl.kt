/*
 * Fetches country data through ApiClient's fetchIp call and reads the country_code field from the
 * returned JSON object.
 */
package unnamed

import com.google.gson.JsonObject
import io.reactivex.Observable

class CountryCodeSourceImpl : CountryCodeSource {
    override fun fetchCountryData(): Observable<JsonObject> {
        return ApiClient.getApi().fetchIp()
    }

    override fun getCountryCode(jsonObject: JsonObject): String {
        // A missing key yields an empty string.
        return if (jsonObject.has("country_code")) {
            jsonObject["country_code"].asString
        } else ""
    }
}
