package unnamed;

import android.content.Context;

/** Collects ad query signals for the given placements and hands them to the listener. */
public interface SignalsCollector {
   void collectSignals(Context context, String[] interstitialIds, String[] rewardedIds, SignalCollectionListener listener);
}
