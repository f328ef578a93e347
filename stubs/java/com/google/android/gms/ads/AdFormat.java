// Stand-in for the Google Mobile Ads SDK's AdFormat (the SDK isn't served here).
package com.google.android.gms.ads;

public enum AdFormat {
   INTERSTITIAL,
   REWARDED
}
