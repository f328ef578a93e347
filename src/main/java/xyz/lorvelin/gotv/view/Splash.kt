/*
 * Gates app start behind a chain of checks and then opens the main screen. After remote config is
 * fetched, initApp runs a one-time local data reset and then goes straight to the update prompt,
 * detects the country, or first compares the store's live version with 1.21; the branches that
 * continue all reach showUpdateDialog. That either shows an update dialog or hands off to
 * startMainWithAds, which may show a splash ad bounded by a timeout before loadSourcesOrTerms. In
 * full mode that stores a source and opens MainActivity; otherwise a consent dialog is shown
 * first. The checked and full-mode flags in AppPrefs, set along the way, choose the branches.
 */
package xyz.lorvelin.gotv.view

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.analytics.FirebaseAnalytics
import io.paperdb.Paper
import java.net.URL
import java.util.Calendar
import java.util.Locale
import unnamed.ActivityUtils
import unnamed.AdHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import unnamed.AppPrefs
import unnamed.AppServices
import unnamed.BaseAd
import io.reactivex.disposables.CompositeDisposable
import unnamed.ConsentDialog
import unnamed.CountryCallback
import unnamed.CountryDetector
import unnamed.Log2
import io.reactivex.Observable
import unnamed.RegexUtils
import unnamed.RemoteConfig
import io.reactivex.schedulers.Schedulers
import unnamed.Sources
import unnamed.SplashAd
import unnamed.Storage
import unnamed.StreamUtils
import unnamed.ThemeHelper
import xyz.lorvelin.gotv.R
import xyz.lorvelin.gotv.model.AnimeSource
import xyz.lorvelin.gotv.view.home.MainActivity

class Splash : BaseActivity() {

    /**
     * Holds the source-loading subscription so onDestroy can dispose it and no late result starts
     * MainActivity after the activity is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Bound to the main looper, so nextRunnable runs on the UI thread, where dialogs and activity
     * starts are allowed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fallback posted by startMainWithAds: if the ad neither loads nor fails within the timeout,
     * startup continues without it. The ad callbacks remove it before they act.
     */
    private val nextRunnable = Runnable { loadSourcesOrTerms() }

    private fun migrateLocalData() {
        // Runs on every launch but acts only once: a stored data version below 22, say 21, wipes
        // the default Paper book and resets initial_local, then records 22 so later launches skip
        // it.
        if (AppPrefs.getDataVersion() < 22) {
            Paper.book().destroy()
            Storage.put("initial_local", false)
            AppPrefs.setDataVersion(22)
        }
    }

    @SuppressLint("CheckResult")
    private fun checkLiveVersion() {
        // Reads the store page off the main thread and emits the live version as major*100+minor,
        // so 1.21 becomes 121. Any exception, including one from a failed match, emits 0 instead.
        Observable.create<Int> { emitter ->
            try {
                val inputStream = URL("https://play.google.com/store/apps/details?id=$packageName").openConnection().getInputStream()
                val version = RegexUtils.findGroup(StreamUtils.readString(inputStream), "Current Version[^\\.]+(\\d+.\\d+)", 1, "1.21")
                Log.wtf("checkMatchCondition", "Live version: $version")
                emitter.onNext(RegexUtils.findGroup(version, "(\\d+)\\.(\\d+)", 1).toInt() * 100 + RegexUtils.findGroup(version, "(\\d+)\\.(\\d+)", 2).toInt())
            } catch (e: Exception) {
                e.printStackTrace()
                emitter.onNext(0)
            }
            emitter.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ version ->
                    Log.wtf("checkMatchCondition", "Update version: 1.21")
                    // This build's version is encoded the same way: 1*100+21 = 121. When the store
                    // read failed and 0 was emitted, 121 > 0 also takes the update branch.
                    val currentVersion = RegexUtils.findGroup("1.21", "(\\d+)\\.(\\d+)", 1).toInt() * 100 + RegexUtils.findGroup("1.21", "(\\d+)\\.(\\d+)", 2).toInt()
                    if (currentVersion > version) {
                        // Checked is set but full mode is cleared, so country detection is skipped
                        // for this launch. Because initApp's shortcut needs both flags, a later
                        // launch goes through the checks again.
                        AppPrefs.setChecked(true)
                        AppPrefs.setFullMode(false)
                        showUpdateDialog()
                    } else {
                        detectCountry()
                    }
                }, { it.printStackTrace() })
    }

    private fun showUpdateDialog() {
        val remoteConfig = RemoteConfig
        // The dialog appears only when the remote latest version code exceeds 22, updates are
        // enabled and the user is not premium; otherwise startup goes on to the ad step.
        if (22 < remoteConfig.latestVersionCode() && remoteConfig.isUpdateEnabled() && !AppPrefs.isPremium()) {
            val dialog = MaterialDialog(this).apply {
                title(R.string.alert_new_version)
                message(null, remoteConfig.updateMessage())
                cancelable(false)
                // Accepting opens the store listing, logs an Upgrade event and closes the splash,
                // so the app never reaches the main screen on this path.
                positiveButton(R.string.update_now) {
                    openPlayStore()
                    FirebaseAnalytics.getInstance(this@Splash).logEvent("Upgrade", Bundle.EMPTY)
                    finish()
                }
                // When an update is forced, the negative button only closes the app; otherwise it
                // skips the ad step and goes straight to sources or terms.
                negativeButton(if (isForcedUpdateRequired) R.string.finish_app else R.string.update_late) {
                    if (isForcedUpdateRequired) {
                        finish()
                    } else {
                        loadSourcesOrTerms()
                    }
                }
            }
            dialog.show()
        } else {
            startMainWithAds()
        }
    }

    /**
     * Records the country and decides full mode. Both callbacks mark the state checked and then
     * continue to showUpdateDialog.
     */
    private fun detectCountry() {
        CountryDetector(object : CountryCallback {
            override fun onDetected(countryCode: String) {
                Log2.debug("SPLASH", countryCode)
                AppPrefs.setCountryCode(countryCode)
                // Beta builds get full mode whatever the country, and they log no Login event.
                if (resources.getBoolean(R.bool.isBeta)) {
                    AppPrefs.setFullMode(true)
                    AppPrefs.setChecked(true)
                } else {
                    // The code must exactly equal one entry of the comma-separated sp_ct string,
                    // since it is split on commas with no trimming.
                    if (supportedCountryList.contains(countryCode)) {
                        AppPrefs.setFullMode(true)
                    }
                    AppPrefs.setChecked(true)
                    FirebaseAnalytics.getInstance(this@Splash).logEvent("Login", Bundle().apply {
                        putString("Result", AppPrefs.isFullMode().toString())
                        putString("CountryCode", countryCode)
                        putString("Language", languageCode.toLowerCase(Locale.ROOT))
                    })
                }
                showUpdateDialog()
            }

            override fun onFailed() {
                // Without a country, full mode needs an Asian time zone and a device language in
                // defaultLanguageList: UTC+7 with "vi" gives full mode, UTC+7 with "de" does not,
                // and any other zone never does.
                AppPrefs.setFullMode(if (isAsiaTimeZone) defaultLanguageList.contains(languageCode.toLowerCase(Locale.ROOT)) else false)
                AppPrefs.setChecked(true)
                FirebaseAnalytics.getInstance(this@Splash).logEvent("Login", Bundle().apply {
                    putString("Result", AppPrefs.isFullMode().toString())
                    // Whole-hour division of the offset in milliseconds: UTC+5:30 gives 19800000 /
                    // 3600000 = 5, so the half hour is dropped from the logged value.
                    putString("TimeZone", (timeZone.rawOffset / DateUtils.HOUR_IN_MILLIS).toString())
                    putString("Language", languageCode.toLowerCase(Locale.ROOT))
                })
                showUpdateDialog()
            }
        }).detect()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.applyTheme(this)
        setContentView(R.layout.splash)
        initApp()
    }

    /**
     * Read at each access, so it reflects the locale at the moment of use.
     */
    private val languageCode get() = Locale.getDefault().language

    /**
     * Returns THEMOVIEDB whatever the ordered list contains.
     */
    private fun pickSource(sources: List<AnimeSource>): AnimeSource {
        return AnimeSource.THEMOVIEDB
    }

    private val supportedCountryList get() = getString(R.string.sp_ct).split(",")
    private val defaultLanguageList get() = mutableListOf("vi", "en", "fil", "ms", "hi")
    private val timeZone get() = Calendar.getInstance().timeZone

    // UTC+7, UTC+8, UTC+9 and UTC+5:30
    private val isAsiaTimeZone get() = when (timeZone.rawOffset) {
        25200000 -> true
        28800000 -> true
        32400000 -> true
        19800000 -> true
        else -> false
    }

    /**
     * Forced when remote config says so, or when its minimum version code exceeds 22.
     */
    private val isForcedUpdateRequired: Boolean get() {
        val remoteConfig = RemoteConfig
        return remoteConfig.isForceUpdate() || 22 < remoteConfig.minVersionCode()
    }

    /**
     * Every step waits for the remote config fetch callback, because each later step reads
     * RemoteConfig values. A user already checked and in full mode skips both the version check
     * and country detection.
     */
    private fun initApp() {
        RemoteConfig.fetch(this) {
            migrateLocalData()
            AppServices.getInstance(this).start()
            if (AppPrefs.isChecked() && AppPrefs.isFullMode()) {
                showUpdateDialog()
            } else if (!RemoteConfig.isCheckVersionEnabled()) {
                detectCountry()
            } else {
                checkLiveVersion()
            }
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web listing when no activity
     * handles it. The package comes from remote config, not from this app's own package name.
     */
    private fun openPlayStore() {
        val appPackageName = RemoteConfig.storePackage()
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Both accepting and cancelling end the splash; only accepting opens MainActivity.
     */
    private fun showTerms() {
        val consentDialog = ConsentDialog(this, "https://app.example/term.html", "https://app.example/privacy_policy.html")
        consentDialog.addDescription("This application uses a unique user identifier for advertising purposes, it is shared with third-party companies.")
        consentDialog.addDescription("This application sends error reports, installation and send it to a server of the Google Analytics to analyze and process it.")
        consentDialog.addDescription("This application requires internet access and must collect the following information: ip address, unique installation id, token to send notifications, version of the application, time zone and information about the language of the device.")
        consentDialog.addDescription("All details about the use of data are available in our Privacy Policies, as well as all Terms of Service links below.")
        val intent = Intent(this, MainActivity::class.java)
        consentDialog.setListener(object: ConsentDialog.Listener {
            override fun onAccepted(agree: Boolean) {
                startActivity(intent)
                finish()
            }

            override fun onCancel() {
                finish()
            }
        })
        consentDialog.show()
    }

    private fun loadSourcesOrTerms() {
        if (AppPrefs.isChecked() && AppPrefs.isFullMode()) {
            // Runs on an io thread: the remote default source name is uppercased and matched
            // against the enum names, falling back to THEMOVIEDB, and that source is moved to the
            // front of Sources.all() before pickSource chooses.
            val disposable = Observable.create<AnimeSource> {
                val list = Sources.all().toMutableList()
                val selectedSource = RemoteConfig.defaultSource()
                val source = AnimeSource.values().find { it.name == selectedSource.toUpperCase(Locale.ROOT) } ?: AnimeSource.THEMOVIEDB
                // Removing before inserting at index 0 keeps a source that was already listed from
                // appearing twice.
                list.remove(source)
                list.add(0, source)
                it.onNext(pickSource(list))
                it.onComplete()
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Log2.debug("startMain", it.name)
                        // Saved in AppPrefs before MainActivity starts; finish then drops the
                        // splash from the back stack.
                        AppPrefs.setSource(it)
                        val intent = Intent(this, MainActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finish()
                    }, { Log2.error(Exception(it)) })
            disposables.add(disposable)
        } else {
            showTerms()
        }
    }

    private fun startMainWithAds() {
        val remoteConfig = RemoteConfig
        // Ads run only with splash ads enabled remotely, the state checked and in full mode, and
        // no premium; every other case goes straight on.
        if (remoteConfig.isSplashAdEnabled() && AppPrefs.isChecked() && AppPrefs.isFullMode() && !AppPrefs.isPremium()) {
            Log2.debug("SPLASH", "startMainWithAds")
            val splashAd = SplashAd(this)
            splashAd.setAdId(remoteConfig.splashAdId())
            splashAd.setListener(object : BaseAd.Listener {
                override fun onAdOpened() {}

                override fun onAdImpression() {}

                // A failure cancels the timeout, so loadSourcesOrTerms runs from here and not a
                // second time from nextRunnable.
                override fun onAdFailed() {
                    handler.removeCallbacks(nextRunnable)
                    loadSourcesOrTerms()
                }

                override fun onAdClicked() {}

                // Startup resumes only once the shown ad is closed.
                override fun onAdClosed() {
                    AdHelper.onAdClosed(this@Splash)
                    loadSourcesOrTerms()
                }

                override fun onAdLoaded() {
                    Log2.debug("SPLASH", "onAdLoaded")
                    // The ad is shown only while the activity is alive, and the timeout is
                    // cancelled first so it cannot navigate away beneath the ad.
                    if (ActivityUtils.isAlive(this@Splash)) {
                        handler.removeCallbacks(nextRunnable)
                        splashAd.show()
                    }
                }
            })
            // The timeout is set before the load, so an answer that comes at once can cancel it.
            handler.postDelayed(nextRunnable, remoteConfig.splashAdTimeout())
            splashAd.load()
        } else {
            loadSourcesOrTerms()
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        // Drops any pending timeout, so nextRunnable cannot start navigation from a destroyed
        // activity.
        handler.removeCallbacks(nextRunnable)
        super.onDestroy()
    }

}
