package unnamed

import com.google.gson.JsonObject

class CountryCodeSourceImpl : CountryCodeSource {
    override fun fetchCountryData(): se1<JsonObject> {
        return CountryApiClient.service().getCountryInfo()
    }

    /**
     * Returns an empty string when the object has no "country_code" key.
     */
    override fun getCountryCode(jsonObject: JsonObject): String {
        return if (jsonObject.has("country_code")) {
            jsonObject["country_code"].asString
        } else ""
    }
}
