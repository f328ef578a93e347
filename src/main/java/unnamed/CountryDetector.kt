package unnamed

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Looks up the device's country through the ip/country API and reports it on the main thread;
 * a failed lookup or an answer without a code reports [CountryCallback.onFailed].
 */
class CountryDetector(private val callback: CountryCallback) {
    private val source: CountryCodeSource = CountryCodeSourceImpl()

    fun detect() {
        source.fetchCountryData()
            .map { source.getCountryCode(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ code ->
                if (code.isEmpty()) callback.onFailed() else callback.onDetected(code)
            }, {
                Log2.error(it)
                callback.onFailed()
            })
    }
}
