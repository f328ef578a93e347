package unnamed;

/** The query string generated for a placement, or the error that stopped it. */
public class QueryInfoMetadata {
   private final String placementId;
   private String queryStr;
   private String error;

   public QueryInfoMetadata(String placementId) {
      this.placementId = placementId;
   }

   public String getPlacementId() {
      return placementId;
   }

   public String getQueryStr() {
      return queryStr;
   }

   public void setQueryStr(String queryStr) {
      this.queryStr = queryStr;
   }

   public String getError() {
      return error;
   }

   public void setError(String error) {
      this.error = error;
   }
}
