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
      Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
      List<String> browsers = new ArrayList<>();
      ResolveInfo preferred = pm.resolveActivity(view, 0);
      if (preferred != null && preferred.activityInfo != null) {
         browsers.add(preferred.activityInfo.packageName);
      }
      for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
         browsers.add(info.activityInfo.packageName);
      }
      for (String packageName : browsers) {
         Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
         service.setPackage(packageName);
         if (pm.resolveService(service, 0) != null) {
            return packageName;
         }
      }
      return null;
   }
}
