package com.brariro.ezhelp.lib;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the device's per-process memory figures (a Robolectric shadow of
 * ActivityManager): Robolectric answers getProcessMemoryInfo with null. Here each pid has the PSS
 * (KiB) that the device's side set with setTotalPss, and 0 until then.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    private static final Map<Integer, Integer> totalPss = new HashMap<>();

    public static void setTotalPss(int pid, int kib) {
        totalPss.put(pid, kib);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = totalPss.getOrDefault(pids[i], 0);
        }
        return infos;
    }
}
