// Stand-in for the Google Mobile Ads SDK's QueryInfoGenerationCallback (the SDK isn't served here).
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
   public abstract void onSuccess(QueryInfo queryInfo);

   public abstract void onFailure(String errorMessage);
}
