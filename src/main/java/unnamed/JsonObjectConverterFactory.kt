/*
 * Parses each response body declared as JSONObject from its full text.
 */
package unnamed

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Converter
import retrofit2.Retrofit

/** Reads response bodies declared as [JSONObject]. */
object JsonObjectConverterFactory : Converter.Factory() {
    /**
     * Null leaves other types to later factories; non-object text throws JSONException.
     */
    override fun responseBodyConverter(
        type: Type, annotations: Array<out Annotation>, retrofit: Retrofit
    ): Converter<ResponseBody, *>? =
        if (type == JSONObject::class.java) Converter<ResponseBody, JSONObject> { JSONObject(it.string()) } else null
}
