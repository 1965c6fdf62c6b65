/*
 * Reads the battery charge state and level for a Unity caller from the sticky
 * ACTION_BATTERY_CHANGED broadcast. Both static methods repeat the same lookup through
 * UnityPlayer.currentActivity's application context and each reads one extra from it.
 */
package com.example.dong.androidnative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class GetBattery{
    /**
     * 返回当前电池状态：1 充电中，2 已充满，0 未充电，-1 未知
     */
    public static int BatteryState() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and returns the last sticky battery intent, so there
        // is nothing to unregister afterwards.
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Any status outside the four cases keeps -1, for example BATTERY_STATUS_UNKNOWN or the -1
        // default when the extra is absent; discharging and not-charging both give 0.
        int nowState = -1;
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                nowState = 1;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                nowState = 0;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                nowState = 2;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                nowState = 0;
                break;
        }
        return nowState;
    }

    //返回当前电池电量
    public static int BatteryLevel()
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        // This is the raw level on the scale in EXTRA_SCALE, which is not read here, and -1 when
        // the extra is absent.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        return level;
    }
}
