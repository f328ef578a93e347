package unnamed;

/** Receives the collected signals as one JSON string, or the error when collection failed. */
public interface SignalCollectionListener {
   void onSignalsCollected(String signals);

   void onSignalsCollectionFailed(String error);
}
