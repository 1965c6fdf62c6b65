/*
 * Reports the quality of the Wi-Fi link and of the cellular signal as small level numbers for a
 * Unity caller. Each call looks up the system service through UnityPlayer.currentActivity's
 * application context. The Wi-Fi RSSI in dBm is bucketed into five levels. The cellular path walks
 * the cell list and keeps the level of the last entry whose type it recognizes.
 */
package com.example.dong.androidnative;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GetWIFIRssi {
    public static int GetWIFISignalStrength() {
        Activity activity = UnityPlayer.currentActivity;
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // calculateSignalLevel maps the RSSI onto 0..levels-1, so the result here is 0 to 4, and a
        // stronger, less negative RSSI gives a higher level.
        int levels = 5;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int rssi = wifiInfo.getRssi();
        return WifiManager.calculateSignalLevel(rssi, levels);
    }

    /**
     * 获取运营商信号强度
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static int GetTeleSignalStrength(){
        // Stays 0 when there is no list or it has no GSM, CDMA, LTE or WCDMA entry.
        int level = 0;
        // The CellInfo subtypes used below require API 18. The TargetApi annotation only quiets
        // the lint check and adds no runtime version test, so callers must be on that level.
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getAllCellInfo can return null, in which case 0 is returned at once.
        List<CellInfo> infoLists = tm.getAllCellInfo();
        if (infoLists == null) {
            return level;
        }
        // Each recognized entry overwrites level, so the last one in list order wins, not the
        // strongest. For example, an LTE entry at level 3 followed by a GSM entry at level 1 gives
        // 1.
        for (CellInfo info:infoLists)
        {
            if (info instanceof CellInfoGsm)
            {
                CellSignalStrengthGsm gsm = ((CellInfoGsm) info).getCellSignalStrength();
                level = gsm.getLevel();
            }else if (info instanceof CellInfoCdma) {
                CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
                level = cdma.getLevel();
            } else if (info instanceof CellInfoLte) {
                CellSignalStrengthLte lte = ((CellInfoLte) info).getCellSignalStrength();
                level = lte.getLevel();
            } else if (info instanceof CellInfoWcdma) {
                // The base CellSignalStrength type is enough here because getLevel is declared on
                // it.
                CellSignalStrength wcdma = ((CellInfoWcdma) info).getCellSignalStrength();
                level = wcdma.getLevel();
            }
        }
        return level;
    }

}
