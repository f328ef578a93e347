/*
 * Forwards the custom tabs service's connection events to a CustomTabsConnectionCallback. A
 * connect hands over the CustomTabsClient, a disconnect passes nothing on, and neither event
 * passes on its ComponentName.
 */
package unnamed;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/** Passes the custom tabs service's connect and disconnect on to the callback. */
public class TabsServiceConnection extends CustomTabsServiceConnection {
   private final CustomTabsConnectionCallback callback;

   public TabsServiceConnection(CustomTabsConnectionCallback callback) {
      this.callback = callback;
   }

   @Override
   public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
      callback.onServiceConnected(client);
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      callback.onServiceDisconnected();
   }
}
