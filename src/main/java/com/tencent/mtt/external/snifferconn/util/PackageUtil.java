/*
 * Lists the installed packages and gives a package's signer fingerprint and its system flag.
 */
package com.tencent.mtt.external.snifferconn.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mtt.external.snifferconn.proxy.SnifferApi;

import java.security.MessageDigest;
import java.util.List;

public class PackageUtil {
    public static List<PackageInfo> getInstalledPackages(Context ctx, int flags) {
        return ctx.getPackageManager().getInstalledPackages(flags);
    }

    /**
     * Hex MD5 of the package's first signature, or null where it has none.
     */
    public static String getSignedMd5(PackageInfo pi) {
        try {
            if (pi.signatures == null || pi.signatures.length == 0) {
                // Fetched again with GET_SIGNATURES when the given info was loaded without
                // signatures.
                pi = SnifferApi.getContext().getPackageManager().getPackageInfo(pi.packageName,
                        PackageManager.GET_SIGNATURES);
            }
            // If there are still no signatures, the index throws and the catch returns null.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(pi.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                // Formats each byte as two lowercase hex digits, negative bytes included, for 32
                // characters in all.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSystemApp(PackageInfo pi) {
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
