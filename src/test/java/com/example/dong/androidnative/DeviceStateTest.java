/*
 * Checks the readings GetBattery and GetWIFIRssi report, after Robolectric feeds each one in: a
 * sticky battery broadcast, a shadowed Wi-Fi connection and shadowed cell info. Each test launches
 * a fresh MainActivity, whose UnityPlayerActivity base sets UnityPlayer.currentActivity in
 * onCreate; the helpers themselves take no arguments. The last test reads the package's own
 * manifest.
 */
package com.example.dong.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.garrimex.yzjzyxltgfmlaz.Manifest;
import com.norronia.sxj.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Being sticky, the broadcast stays readable after it is sent, and each call replaces the
     * previous one; the scale is always 200.
     */
    private void battery(int status, int level) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 200));
    }

    @Test
    public void batteryStateMapsEachStatus() {
        // Expected BatteryState per status: charging 1, full 2, discharging and not charging both
        // 0, unknown -1.
        int[][] statusToState = {
                {BatteryManager.BATTERY_STATUS_CHARGING, 1},
                {BatteryManager.BATTERY_STATUS_FULL, 2},
                {BatteryManager.BATTERY_STATUS_DISCHARGING, 0},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0},
                {BatteryManager.BATTERY_STATUS_UNKNOWN, -1}};
        for (int[] pair : statusToState) {
            battery(pair[0], 50);
            // The message names the status whose pair failed; the level is fixed at 50 because
            // only the state is checked.
            assertEquals("status " + pair[0], pair[1], GetBattery.BatteryState());
        }
    }

    @Test
    public void batteryLevelIsTheRawLevel() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 37);
        // A level scaled to percent would be 37 * 100 / 200 = 18, so expecting 37 shows the level
        // comes back unscaled.
        assertEquals(37, GetBattery.BatteryLevel());
    }

    @Test
    public void wifiSignalIsBucketedIntoFiveLevels() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-60);
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // Robolectric's calculateSignalLevel gives this fraction of the top level.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // Five levels run 0 to 4, so half of the top level is 2; the set fraction, not the -60
        // RSSI, decides the result.
        assertEquals(2, GetWIFIRssi.GetWIFISignalStrength());
    }

    @Test
    public void cellSignalIsTheLastCellsLevel() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Null and an empty list both mean no cells, and both must give 0.
        shadowOf(tm).setAllCellInfo(null);
        assertEquals(0, GetWIFIRssi.GetTeleSignalStrength());
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>emptyList());
        assertEquals(0, GetWIFIRssi.GetTeleSignalStrength());

        // Two LTE cells, -80 and then -110 dBm RSRP; expecting 1 ties the result to the later,
        // weaker cell.
        shadowOf(tm).setAllCellInfo(Arrays.<CellInfo>asList(lte(-80), lte(-110)));
        assertEquals(1, GetWIFIRssi.GetTeleSignalStrength());
    }

    private static CellInfo lte(int rsrp) {
        return CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())
                .build();
    }

    @Test
    public void miPushPermissionIsDeclaredAndUsed() throws Exception {
        PackageManager pm = activity.getPackageManager();
        PermissionInfo info = pm.getPermissionInfo(Manifest.permission.MIPUSH_RECEIVE, 0);
        // The mask drops flag bits so only the base level is compared; getPermissionInfo throws if
        // the permission is undeclared, which fails the test.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
        String[] used = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // The package must also request the permission it declares.
        assertTrue(Arrays.asList(used).contains(Manifest.permission.MIPUSH_RECEIVE));
    }
}
