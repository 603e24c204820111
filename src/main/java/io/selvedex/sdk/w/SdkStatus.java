package io.selvedex.sdk.w;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import io.selvedex.sdk.domain.model.SdkState;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;

import java.util.List;

/**
 * Reads the state of the app and of the SDK.
 */
public class SdkStatus {

    /**
     * Whether this app's process is in the foreground.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // The list may be null, and that counts as not foreground.
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                // Only IMPORTANCE_FOREGROUND counts. A visible or foreground-service process gives
                // false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        // This process missing from the list counts as not foreground.
        return false;
    }

    /**
     * The state RepositoryImpl.handleDeleteResult and handleRestartResult leave behind. A delete
     * stores the sync flag as its success, a restart as its failure, so the flag reads the other
     * way round after a restart.
     */
    public static SdkState getSdkState(DataRegistry dataRegistry) {
        Boolean stopped = dataRegistry.getNullableBoolean(PreferenceKey.BOOLEAN_IS_SDK_STOPPED);
        // With no stored flag, as on a fresh install, the state is NORMAL, whatever the sync flag
        // holds.
        if (stopped == null) {
            return SdkState.NORMAL;
        }
        boolean serverSync = dataRegistry.getBoolean(PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false);
        if (stopped) {
            return serverSync ? SdkState.DELETE_SYNCED : SdkState.DELETE_NOT_SYNCED;
        }
        // Example: stopped false with the sync flag true gives INIT_RESTART_NOT_SYNCED.
        return serverSync ? SdkState.INIT_RESTART_NOT_SYNCED : SdkState.INIT_RESTART_SYNCED;
    }
}
