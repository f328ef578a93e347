package unnamed

import com.google.gson.JsonObject
import io.reactivex.Observable

/** Where the device's country comes from: the data fetched, and the code read from it. */
interface CountryCodeSource {
    fun fetchCountryData(): Observable<JsonObject>
    fun getCountryCode(jsonObject: JsonObject): String
}
