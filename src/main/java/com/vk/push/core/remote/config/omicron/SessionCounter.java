/*
 * Keeps two session counts in SharedPreferences: a running total, and a count that restarts
 * whenever the version passed in differs from the one saved by the last increment.
 */
package com.vk.push.core.remote.config.omicron;

import android.content.SharedPreferences;

public class SessionCounter {
    private final SharedPreferences prefs;
    private final int currentVersionCode;

    private static final String KEY_TOTAL_COUNT = "total_count";
    private static final String KEY_CURRENT_COUNT = "current_count";
    private static final String KEY_LAST_VERSION_CODE = "last_version_code";

    SessionCounter(
            SharedPreferences prefs,
            int currentVersionCode
    ) {
        this.prefs = prefs;
        this.currentVersionCode = currentVersionCode;
    }

    void increment() {
        int currentCount = prefs.getInt(KEY_CURRENT_COUNT, 0);
        int totalCount = prefs.getInt(KEY_TOTAL_COUNT, 0);
        // The -1 default sends a fresh store through the reset branch. For example, saved version
        // 5, current version 6 and counts 3 and 10 become counts 1 and 11.
        int savedVersion = prefs.getInt(KEY_LAST_VERSION_CODE, -1);

        // The per-version count starts over when the app version changes
        if (currentVersionCode != savedVersion) {
            currentCount = 0;
        }

        currentCount++;
        totalCount++;

        prefs.edit()
                .putInt(KEY_CURRENT_COUNT, currentCount)
                .putInt(KEY_TOTAL_COUNT, totalCount)
                .putInt(KEY_LAST_VERSION_CODE, currentVersionCode)
                .apply();
    }

    /**
     * Returns the stored value unchanged, so after a version change it still shows the old
     * version's count until increment() runs.
     */
    public int getCurrentCount() {
        return prefs.getInt(KEY_CURRENT_COUNT, 0);
    }

    public int getTotalCount() {
        return prefs.getInt(KEY_TOTAL_COUNT, 0);
    }
}
