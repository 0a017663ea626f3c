/*
 * Pairs a CPU wake lock and a Wi-Fi lock created under one tag, so lock() acquires both and
 * release() drops both.
 */
package com.torvato.lib.core.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class LockerUtil {
    private PowerManager.WakeLock mWakeLock = null;
    private WifiManager.WifiLock mWifiLock = null;

    public LockerUtil(Context context, String tag) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        PowerManager pm = (PowerManager) contextWrapper.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may turn off.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        WifiManager wm = (WifiManager) contextWrapper.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(tag);
    }

    /**
     * Same as above, but the wake-lock level and flags come from the caller.
     */
    public LockerUtil(Context context, int wakeLock, String tag) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        PowerManager pm = (PowerManager) contextWrapper.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(wakeLock, tag);
        WifiManager wm = (WifiManager) contextWrapper.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(tag);
    }

    public void lock() {
        // Acquired without a timeout; both locks are reference counted by default, so each extra
        // lock() call adds a hold that a single release() does not undo.
        mWakeLock.acquire();
        mWifiLock.acquire();        
    }

    public void release() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }
}
