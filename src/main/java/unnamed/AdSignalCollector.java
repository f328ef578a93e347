/*
 * Collects ad query signals for interstitial and rewarded placements and reports them to a
 * listener as one JSON string. collectSignals enters a dispatch group once per placement id.
 * generateQueryInfo then stores a metadata record for that id in the static cache and asks the ads
 * SDK to generate query info, with a callback that holds the same record and the group. When the
 * group is done, SignalCollectTask reads the cache and reports a JSON map, an empty string or an
 * error.
 */
package unnamed;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdSignalCollector implements SignalsCollector  {
   /**
    * Static, so each new collector replaces the cache that every instance and every task read.
    */
   public static SignalsStorage signalCache;

   public AdSignalCollector(SignalsStorage storage) {
      signalCache = storage;
   }

   public static SignalsStorage getSignalCache() {
      return signalCache;
   }

   @Override
   public void collectSignals(Context context, String[] interstitialIds, String[] rewardedIds, SignalCollectionListener listener) {
      DispatchGroup group = new DispatchGroup();

      for (String placementId : interstitialIds) {
         // The group is entered before the request starts, so it cannot finish while that query is
         // pending; two interstitial ids and one rewarded id give three entries.
         group.enter();
         this.generateQueryInfo(context, placementId, AdFormat.INTERSTITIAL, group);
      }

      for (String placementId : rewardedIds) {
         group.enter();
         this.generateQueryInfo(context, placementId, AdFormat.REWARDED, group);
      }

      group.whenDone(new SignalCollectTask(listener));
   }

   public final void generateQueryInfo(Context context, String placementId, AdFormat format, DispatchGroup group) {
      AdRequest request = new AdRequest.Builder().build();
      QueryInfoMetadata metadata = new QueryInfoMetadata(placementId);
      QueryInfoCallback callback = new QueryInfoCallback(metadata, group);
      // The record is stored before generate is called, so it is already in the cache whatever the
      // callback later does with it.
      signalCache.put(placementId, metadata);
      QueryInfo.generate(context, format, request, callback);
   }

   public class SignalCollectTask implements Runnable {
      public SignalCollectionListener listener;

      public SignalCollectTask(SignalCollectionListener listener) {
         this.listener = listener;
      }

      @Override
      public void run() {
         Map<String, String> signals = new HashMap<>();
         String error = null;

         // Reads every entry the shared cache holds, not only the ids given to this collectSignals
         // call.
         for (Map.Entry<String, QueryInfoMetadata> entry : signalCache.getMap().entrySet()) {
            QueryInfoMetadata metadata = entry.getValue();
            // A repeated placement id keeps one key, holding the last value written. A placement
            // whose query failed gives no signal, only its error.
            if (metadata.getError() != null) {
               error = metadata.getError();
            } else {
               signals.put(metadata.getPlacementId(), metadata.getQueryStr());
            }
         }

         // Any signal gives a JSON result, even when other entries carry an error; the last error
         // seen is dropped then. With no signal, the last error is reported.
         if (signals.size() > 0) {
            this.listener.onSignalsCollected(new JSONObject(signals).toString());
         } else if (error == null) {
            this.listener.onSignalsCollected("");
         } else {
            this.listener.onSignalsCollectionFailed(error);
         }

      }
   }
}
