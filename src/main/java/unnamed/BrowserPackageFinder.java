package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/** Finds the package of a browser that offers the custom tabs service. */
public final class BrowserPackageFinder {
   private BrowserPackageFinder() {
   }

   /**
    * The default browser when it offers the service, else the first browser that does; null when
    * none does.
    */
   public static String getPackageNameToUse(Context context) {
      PackageManager pm = context.getPackageManager();
      Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
      List<String> browsers = new ArrayList<>();
      ResolveInfo preferred = pm.resolveActivity(viewIntent, 0);
      if (preferred != null && preferred.activityInfo != null) {
         browsers.add(preferred.activityInfo.packageName);
      }
      for (ResolveInfo info : pm.queryIntentActivities(viewIntent, 0)) {
         browsers.add(info.activityInfo.packageName);
      }
      for (String packageName : browsers) {
         Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
         serviceIntent.setPackage(packageName);
         if (pm.resolveService(serviceIntent, 0) != null) {
            return packageName;
         }
      }
      return null;
   }
}
