/*
 * Each outcome of generating ad query info is written into the placement's metadata before leave
 * is called on the group, so the group hears of it only once the result is stored.
 */
package unnamed;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

/** Stores the generated query (or the error) in the metadata, then leaves the group. */
public class QueryInfoCallback extends QueryInfoGenerationCallback {
   private final QueryInfoMetadata metadata;
   private final DispatchGroup group;

   public QueryInfoCallback(QueryInfoMetadata metadata, DispatchGroup group) {
      this.metadata = metadata;
      this.group = group;
   }

   @Override
   public void onSuccess(QueryInfo queryInfo) {
      metadata.setQueryStr(queryInfo.getQuery());
      group.leave();
   }

   @Override
   public void onFailure(String errorMessage) {
      // On failure the query string stays unset and only the error is recorded.
      metadata.setError(errorMessage);
      group.leave();
   }
}
