package unnamed;

import androidx.browser.customtabs.CustomTabsClient;

/** Told when the browser's custom tabs service connects and disconnects. */
public interface CustomTabsConnectionCallback {
   void onServiceConnected(CustomTabsClient client);

   void onServiceDisconnected();
}
