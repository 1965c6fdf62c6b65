/*
 * Drives PhotoManager's gallery, camera and crop flows through a launched MainActivity, with
 * native graphics so bitmaps hold real pixels and PNG and JPEG coding is real. Each Open call
 * starts an activity for result; the test pops that request and answers it with receiveResult,
 * which reaches MainActivity.onActivityResult and so PhotoManager.DealWithPhotoResult. A plain
 * pick ends in a path sent to Unity, while the cull and camera flows first start a crop request
 * whose output becomes a round PNG under PhotoManager.PATH. Failures end in a toast.
 */
package com.norronia.sxj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoManagerTest {
    private Activity activity;

    @Before
    public void launch() {
        // FileProvider keeps the roots it first found, so every test uses one external dir.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Takes the request PhotoManager started and checks its code. */
    private IntentForResult started(int requestCode) {
        // Each call removes the next started request, so calls must follow the order the requests
        // were started in.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private void answer(int requestCode, Intent data) {
        shadowOf(activity).receiveResult(started(requestCode).intent, Activity.RESULT_OK, data);
    }

    private static String sentToUnity() {
        // The tag holds "gameObject method message", so object takePhoto gets method GetImagePath;
        // only the first entry is read, so a test that sends twice must clear the log in between.
        return ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg;
    }

    private static void writePng(Bitmap bitmap, OutputStream out) throws Exception {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Closing flushes the file before the result that reads it is delivered.
        out.close();
    }

    /**
     * Answers every query, whatever its projection or selection, with one row whose DATA column is
     * /sdcard/DCIM/picked.jpg.
     */
    public static class MediaProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/sdcard/DCIM/picked.jpg"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPickSendsItsPath() {
        PhotoManager.GetInstance().OpenGallery(activity);
        // A file URI's path is sent as it is.
        answer(PhotoManager.PHOTO_REQUEST_CODE, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertEquals("takePhoto GetImagePath /sdcard/a.png", sentToUnity());

        ShadowLog.clear();
        // The content URI below is resolved through this provider's DATA row.
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        PhotoManager.GetInstance().OpenGallery(activity);
        answer(PhotoManager.PHOTO_REQUEST_CODE, new Intent().setData(Uri.parse("content://media.test/images/1")));
        assertEquals("takePhoto GetImagePath /sdcard/DCIM/picked.jpg", sentToUnity());
    }

    /** Plays the crop app on a 400x300 picture and checks the round PNG that Unity is sent. */
    private void cropAndCheckRoundPng() throws Exception {
        IntentForResult crop = started(PhotoManager.PHOTO_RESULT);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The test writes a 400x300 red PNG to the output path, as the crop app would.
        writePng(picture, new FileOutputStream(output.getPath()));
        // The empty Intent shows the picture is read from the output file, not from the result
        // data.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        String path = sentToUnity().substring("takePhoto GetImagePath ".length());
        assertTrue(path.startsWith(PhotoManager.PATH) && path.endsWith(".png"));
        Bitmap round = BitmapFactory.decodeFile(path);
        // The shorter side, 300, becomes the square's side; a transparent corner and a red centre
        // show the picture is cut round.
        assertEquals(300, round.getWidth());
        assertEquals(300, round.getHeight());
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(150, 150));
    }

    @Test
    public void galleryPickIsCroppedRound() throws Exception {
        PhotoManager.GetInstance().OpenGalleryCull(activity);
        answer(PhotoManager.PHOTO_REQUEST_CODE_CULL, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        cropAndCheckRoundPng();
    }

    @Test
    public void cameraPhotoIsCroppedRound() throws Exception {
        PhotoManager.GetInstance().OpenCamera(activity);
        IntentForResult camera = started(PhotoManager.PHOTO_GRAPH);
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera gets a content URI from the FileProvider, not a file URI.
        assertEquals("content", photo.getScheme());
        assertEquals("com.garrimex.yzjzyxltgfmlaz.fileprovider", photo.getAuthority());
        // The photo must exist at that URI; its 10x10 size does not matter, since the crop step
        // writes its own picture.
        writePng(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), activity.getContentResolver().openOutputStream(photo));
        // The camera returns null data, so the photo is found only at its output URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropAndCheckRoundPng();
    }

    @Test
    public void missingPickOrPhotoEndsTheFlowWithAToast() throws Exception {
        PhotoManager.GetInstance().OpenGallery(activity);
        answer(PhotoManager.PHOTO_REQUEST_CODE, null);
        assertEquals("打开相册失败", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        PhotoManager.GetInstance().OpenCamera(activity);
        // Unlike the camera test, nothing was written to the output URI before this null answer.
        answer(PhotoManager.PHOTO_GRAPH, null);
        assertEquals("打开相册失败", ShadowToast.getTextOfLatestToast());
        // Both answers consumed their requests, so null means no crop was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").isEmpty());
    }

    @Test
    public void compressImageShrinksNoiseUnder500KB() {
        int size = 1000;
        int[] noise = new int[size * size];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            // Opaque random pixels from a fixed seed, so the picture is the same on each run.
            noise[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap image = Bitmap.createBitmap(noise, size, size, Bitmap.Config.ARGB_8888);
        Bitmap compressed = PhotoManager.compressImage(image);
        assertEquals(size, compressed.getWidth());
        assertEquals(size, compressed.getHeight());
        // Noise is over 500 KB as JPEG at quality 100, so the result must come from a lower
        // quality; a PNG round trip would keep every pixel.
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, full);
        // 512000 bytes is 500 KB.
        assertTrue(full.size() > 512000);
        assertFalse(compressed.sameAs(image));
        assertFalse(compressed.sameAs(BitmapFactory.decodeByteArray(full.toByteArray(), 0, full.size())));
    }
}
