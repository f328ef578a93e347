// Stand-in for the Google Mobile Ads SDK's QueryInfo (the SDK isn't served here). There is no ad
// service, so generating query info always fails.
package com.google.android.gms.ads.query;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;

public class QueryInfo {
   private QueryInfo() {
   }

   public static void generate(Context context, AdFormat format, AdRequest request,
                               QueryInfoGenerationCallback callback) {
      callback.onFailure("No ad service");
   }

   public String getQuery() {
      return null;
   }
}
