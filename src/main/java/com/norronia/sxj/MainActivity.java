package com.norronia.sxj;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity. It hands gallery, camera and crop results on to PhotoManager.
 */
public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoManager.DealWithPhotoResult(requestCode, resultCode, data);
    }
}
