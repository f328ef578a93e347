/*
 * Keeps one process-wide custom tabs session in a static field, replaced by each set call.
 */
package unnamed;

import androidx.browser.customtabs.CustomTabsSession;

/** Holds the current custom tabs session. */
public final class SessionHolder {
   private static CustomTabsSession session;

   private SessionHolder() {
   }

   public static void setSession(CustomTabsSession session) {
      SessionHolder.session = session;
   }
}
