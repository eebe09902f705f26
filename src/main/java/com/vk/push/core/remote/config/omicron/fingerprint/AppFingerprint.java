/*
 * Adds three entries to the shared fingerprint map: the app's package name, its build number from
 * PackageManager, and a fixed version string.
 */
package com.vk.push.core.remote.config.omicron.fingerprint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;

public class AppFingerprint implements OmicronFingerprint {
    private final Context context;

    public AppFingerprint(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void collect(Map<String, Object> dataBuilder) {
        PackageInfo packageInfo = getPackageInfo();

        dataBuilder.put("app_id", context.getPackageName());
        dataBuilder.put("app_build", packageInfo.versionCode);
        dataBuilder.put("app_version", "7.5.0");
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is rethrown unchecked. Because the lookup
            // runs before any put, collect() then fails without writing partial data.
            throw new IllegalStateException(e);
        }
    }
}
