package com.norronia.sxj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.example.dong.androidnative.GetBattery;
import com.example.dong.androidnative.GetWIFIRssi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * The example: plays the Unity engine's part, and the device, gallery and crop app through
 * Robolectric. Run it with {@code mvn -q test -Dtest=UnityExample -Dimage=<picture>}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {
    @Test
    public void run() throws Exception {
        // Under target/, so that the round PNG stays after the run.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The device: charging at level 76, Wi-Fi at -55 dBm, one LTE cell at -90 dBm RSRP.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 76));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        CellInfo cell = CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setAllCellInfo(Collections.singletonList(cell));

        System.out.println("BatteryState: " + GetBattery.BatteryState());
        System.out.println("BatteryLevel: " + GetBattery.BatteryLevel());
        System.out.println("GetWIFISignalStrength: " + GetWIFIRssi.GetWIFISignalStrength());
        System.out.println("GetTeleSignalStrength: " + GetWIFIRssi.GetTeleSignalStrength());

        // Unity asks for a picture cropped round; the gallery picks the given image.
        PhotoManager.GetInstance().OpenGalleryCull(activity);
        String image = System.getProperty("image");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(image))));

        // The crop app writes the picture at the asked size to the asked output.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(image),
                crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0), true);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        System.out.println("Unity received: " + ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
    }
}
