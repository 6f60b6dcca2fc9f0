package com.galrobex.app.library;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.List;

public class BackgroundUtil {
    /**
     * True when packageName is the app most recently in the foreground, by the usage stats of the
     * last hour. Needs the usage-access permission.
     */
    public static boolean queryUsageStats(Context context, String packageName) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 60 * 60 * 1000, now);
        UsageStats recent = null;
        if (stats != null) {
            for (UsageStats usageStats : stats) {
                if (recent == null || usageStats.getLastTimeUsed() > recent.getLastTimeUsed()) {
                    recent = usageStats;
                }
            }
        }
        return recent != null && packageName.equals(recent.getPackageName());
    }
}
