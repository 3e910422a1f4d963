/*
 * Answers package and caller questions for one app Context: the caller's permission state,
 * application and package info, app labels, whether the Binder caller is an instant app, and
 * whether a package belongs to a uid. Every method reads through the Context given at
 * construction, mostly through its PackageManager, and a lookup of an unknown package name throws
 * NameNotFoundException to the caller.
 */
package app.context;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.common.wrappers.InstantApps;

public class PackageHelper {

    protected final Context context;

    public PackageHelper(Context context) {
        this.context = context;
    }

    public int checkCallingPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flag) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flag);
    }

    public CharSequence getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Fetches ApplicationInfo with flags 0, then has the PackageManager turn it into a display
        // label.
        return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageName, int flag) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flag);
    }

    /**
     * A caller in this same process is judged by the app's own instant status. Any other caller is
     * mapped from its Binder uid to a package name on O and later; earlier versions, or a uid with
     * no name, give false.
     */
    public boolean isCallerInstantApp() {
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantApps.isInstantApp(context);
        }

        if (PlatformVersion.isAtLeastO()) {
            String pkgName = context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if (pkgName != null) {
                return context.getPackageManager().isInstantApp(pkgName);
            }
        }
        return false;
    }

    /**
     * On KitKat and later, AppOpsManager.checkPackage throws SecurityException when pkg is not
     * owned by uid, and that becomes false; a null service throws and is not caught. Older
     * versions scan getPackagesForUid instead, so a uid owning {a, b} with pkg b gives true, while
     * a null pkg or a null list gives false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String pkg) {
        boolean result = true;
        if (PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null) {
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                } else {
                    appOpsManager.checkPackage(uid, pkg);
                }
            } catch (SecurityException e) {
                result = false;
            }
        } else {
            String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
            boolean found = false;
            if (pkg != null && pkgs != null) {
                for (int i = 0; i < pkgs.length; i++) {
                    if (pkg.equals(pkgs[i])) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                result = false;
            }
        }

        return result;
    }

}
