/*
 * Binds to the Custom Tabs service of a browser package and opens URLs in a custom tab. The
 * constructor looks up the package and binds at once. The connection callback stores the client
 * and warms it up. openUrl takes its session from getSession, which builds one session per
 * connected client and publishes it to SessionHolder. A disconnect clears the client, and the next
 * getSession call then drops the cached session.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public class CustomTabsHelper implements CustomTabsConnectionCallback {
   public static final String TAG = "CustomTabsHelper";
   public static CustomTabsHelper instance;
   public CustomTabsClient mClient;
   public CustomTabsServiceConnection mConnection;
   public CustomTabsSession mCustomTabsSession;
   public String mPackageNameToBind;

   public CustomTabsHelper(Context context) {
      this.init(context);
   }

   /**
    * Creates the instance on the first call only; later calls return it and ignore the context
    * they pass.
    */
   public static CustomTabsHelper getInstance(Context context) {
      if (instance == null) {
         initInstance(context);
      }

      return instance;
   }

   public static String getTag() {
      return TAG;
   }

   public static void initInstance(Context context) {
      if (instance != null) {
         return;
      }

      instance = new CustomTabsHelper(context);
   }

   @Override
   public void onServiceDisconnected() {
      this.mClient = null;
   }

   @Override
   public void onServiceConnected(CustomTabsClient client) {
      Log.d(TAG, "connect chrome tabs service success");
      this.mClient = client;
      if (client != null) {
         client.warmup(0L);
      }

   }

   public final void bindCustomTabsService(Context context) {
      // Skipped when a client is already connected or when no browser package was found.
      if (this.mClient != null) {
         return;
      }

      if (TextUtils.isEmpty(this.mPackageNameToBind)) {
         return;
      }

      this.mConnection = new TabsServiceConnection(this);
      // Binds with the application context; if the bind call returns false the connection is
      // dropped and mClient stays null, so openUrl still works, only without a session.
      if (!CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), this.mPackageNameToBind, this.mConnection)) {
         this.mConnection = null;
      }

   }

   public void openUrl(Context context, String url) {
      try {
         CustomTabsSession session = this.getSession();
         // With no connected client the session is null, and the tab opens without a service
         // session.
         CustomTabsIntent intent = new CustomTabsIntent.Builder(session).setShowTitle(true).build();
         intent.launchUrl(context, Uri.parse(url.trim()));
      } catch (ActivityNotFoundException e) {
         // Reached when no activity can handle the view intent; the user sees a toast and the
         // exception is not rethrown.
         Toast.makeText(context, "Sorry, we couldn't find any browser app", Toast.LENGTH_SHORT).show();
      }

   }

   public final CustomTabsSession getSession() {
      CustomTabsClient client = this.mClient;
      if (client == null) {
         this.mCustomTabsSession = null;
      } else if (this.mCustomTabsSession == null) {
         this.mCustomTabsSession = client.newSession(new NavigationCallback());
         SessionHolder.setSession(this.mCustomTabsSession);
      }

      return this.mCustomTabsSession;
   }

   public final void init(Context context) {
      this.mPackageNameToBind = BrowserPackageFinder.getPackageNameToUse(context);
      Log.d(TAG, "chrome tabs services mPackageNameToBind=" + this.mPackageNameToBind);
      this.bindCustomTabsService(context);
   }

   public static class NavigationCallback extends CustomTabsCallback {
      public NavigationCallback() {
      }

      @Override
      public void onNavigationEvent(int navigationEvent, Bundle extras) {
         Log.w(TAG, "onNavigationEvent: Code = " + navigationEvent);
      }
   }
}
