/*
 * Keys query info metadata by placement id; a repeated id replaces the earlier entry.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Query info metadata by placement id. */
public class SignalsStorage {
   private final Map<String, QueryInfoMetadata> map = new HashMap<>();

   public void put(String placementId, QueryInfoMetadata metadata) {
      map.put(placementId, metadata);
   }

   /**
    * Returns the live map, not a copy.
    */
   public Map<String, QueryInfoMetadata> getMap() {
      return map;
   }
}
