/*
 * Lets a Unity game pick an image from the gallery or take a photo, and optionally crop it square
 * through an external crop activity. The cropped image is made round, saved as PNG, and its path
 * is sent to a Unity object with UnitySendMessage. The Open methods store the activity in a static
 * field, prepare a per-package directory in PATH and start an activity for result.
 * DealWithPhotoResult takes onActivityResult's arguments and dispatches on the request code;
 * camera and gallery-crop results start the crop step, whose PHOTO_RESULT output is read back from
 * uritempFile. Static activity, PATH, FILE_NAME and uritempFile carry state between steps, and
 * activity is cleared when a flow ends.
 */
package com.norronia.sxj;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoManager {
    /**
     * The public constructor also overwrites this, so GetInstance returns the most recently
     * constructed instance.
     */
    private static PhotoManager _instance;
    /**
     * Shared with the static result handler; while it is null, DealWithPhotoResult ignores every
     * result.
     */
    private static Activity activity;

    public static PhotoManager GetInstance() {
        if (_instance == null) {
            _instance = new PhotoManager();
        }
        return _instance;
    }

    public PhotoManager() {
        _instance = this;
    }

    //相册（选图后裁剪）的代表
    public static final int PHOTO_REQUEST_CODE_CULL = 1;
    //相册的代表
    public static final int PHOTO_REQUEST_CODE = 2;
    //相机的代表
    public static final int PHOTO_GRAPH = 3;
    //裁剪成功
    public static final int PHOTO_RESULT = 4;
    // 图片类型
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Output URI of the crop step. It is read back when the PHOTO_RESULT result arrives.
     */
    private static Uri uritempFile;
    /**
     * Default only: each Open method replaces it with a directory under the running app's package
     * name before any file is written.
     */
    public static String PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.example.app/files";
    //接收结果的unity物体名
    public static String GAME_OBJECT_NAME = "takePhoto";

    public static String PHOTO_ERROR = "打开相册失败";
    public static String CAMERA_ERROR = "打开相机失败";

    /**
     * OpenCamera sets this to a timestamp name for the capture, and SaveBitmap replaces it with a
     * new one for the round PNG. That second name is what gets reported to Unity.
     */
    public static String FILE_NAME = "image.png";

    //打开相册
    public void OpenGallery(Activity currentActivity) {
        activity = currentActivity;
        if (activity != null) {
            PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + activity.getPackageName() + "/files/fxgame/UpLoadImage";
            File destDir = new File(PATH);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            if (intent == null) {
                try {
                    Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {

                }
            } else {
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);

                // Request code 2 sends the picked image's path straight to Unity, without
                // cropping.
                activity.startActivityForResult(intent, PHOTO_REQUEST_CODE);
            }
        }
    }


    //打开相册，选图后裁剪
    public void OpenGalleryCull(Activity currentActivity) {
        activity = currentActivity;
        if (activity != null) {
            PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + activity.getPackageName() + "/files/fxgame/UpLoadImage";
            File destDir = new File(PATH);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            if (intent == null) {
                try {
                    Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {

                }
            } else {
                intent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);

                // Request code 1 sends the picked image on to the crop step instead.
                activity.startActivityForResult(intent, PHOTO_REQUEST_CODE_CULL);
            }
        }
    }

    //启动相机
    public void OpenCamera(Activity currentActivity) throws FileNotFoundException {
        activity = currentActivity;
        if (activity != null) {
            PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + activity.getPackageName() + "/files/fxgame/UpLoadImage";
            File destDir = new File(PATH);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera result carries no path, so the name is kept in the static field and
            // DealWithPhotoResult rebuilds the same File from PATH and FILE_NAME. For example,
            // currentTimeMillis 123456 gives 123456.png.
            FILE_NAME = System.currentTimeMillis() + ".png";

            File file = new File(PATH, FILE_NAME);
            if (intent == null) {

                try {
                    Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {

                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    if(photoUri != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                else {
                    Uri photoUri = Uri.fromFile(file);
                    if(photoUri != null) {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
                    }
                }
                // Because EXTRA_OUTPUT is set, the camera writes the photo to the file and the
                // result data may be null.
                activity.startActivityForResult(intent, PHOTO_GRAPH);
            }
        }
    }

    //处理相册、相机、裁剪返回的结果
    public static void DealWithPhotoResult(int requestCode, int resultCode, Intent data) {
        if (activity != null) {
            // Camera results are exempt because their data may be null; the photo is found by file
            // instead. resultCode is not read anywhere in this method, so a cancelled pick is
            // caught here by its null data and ends the flow with the error toast.
            if (data == null && requestCode != PHOTO_GRAPH) {
                try {
                    Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                }
                activity = null;
                return;
            }

            String smallPath;
            // These are separate ifs, but the four request codes are distinct, so at most one
            // branch runs per call.
            if (requestCode == PHOTO_REQUEST_CODE_CULL) {
                Uri originalUri = data.getData();
                if (originalUri != null) {
                    // activity is not cleared here, because the crop result still needs it to read
                    // the output and send the path.
                    startPhotoZoom(originalUri);
                } else {
                    try {
                        Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    activity = null;
                }
            }

            if (requestCode == PHOTO_REQUEST_CODE) {
                Uri originalUri = data.getData();
                if (originalUri != null) {
                    // smallPath can be null when the URI cannot be resolved (see getImagePath),
                    // and it is sent to Unity as is.
                    smallPath = getImagePath(originalUri);
                    UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GetImagePath", smallPath);
                    activity = null;
                } else {
                    try {
                        Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    activity = null;
                }
            }

            if (requestCode == PHOTO_GRAPH) {
                // This is the file OpenCamera gave the camera. If the user cancelled, it was never
                // written and the error branch runs.
                File photoFile = new File(PATH, FILE_NAME);
                if (!photoFile.exists()) {
                    try {
                        Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    activity = null;
                } else {

                    Uri photoUri;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                         // A content URI is used again on N and later; startPhotoZoom adds the
                         // read and write grants so the crop app can open it.
                         photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
                    }else {
                        photoUri = Uri.fromFile(photoFile);
                    }
                    if (photoUri != null) {
                        startPhotoZoom(photoUri);
                    } else {
                        try {
                            Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                        }
                        activity = null;
                    }
                }
            }


            if (requestCode == PHOTO_RESULT) {
                Bitmap bitmap = null;
                try {
                    // uritempFile was set by startPhotoZoom, and the crop app wrote its output
                    // there.
                    InputStream in = activity.getContentResolver().openInputStream(uritempFile);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // SaveBitmap picks a new FILE_NAME before writing, so the path sent next names
                    // the round PNG, not the camera photo.
                    SaveBitmap(toRoundBitmap(bitmap));
                    UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "GetImagePath", PATH + "/" + FILE_NAME);
                    activity = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        Toast.makeText(activity.getApplicationContext(), PHOTO_ERROR, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                    activity = null;
                }
            }
        }
    }

    //存储bitmap到存储卡里面
    private static void SaveBitmap(Bitmap bm) throws IOException {
        FileOutputStream fOut = null;
        try {
            File destDir = new File(PATH);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // Each save gets a fresh timestamp name under PATH, and FILE_NAME is changed as a side
            // effect that DealWithPhotoResult relies on.
            FILE_NAME = System.currentTimeMillis() + ".png";
            fOut = new FileOutputStream(PATH + "/" + FILE_NAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }

        // The quality value is ignored for PNG, which is always lossless.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        Log.v("tag", "hello");
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //! 压缩bitmap 这儿压缩到绝对值
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes as JPEG starting at quality 100 and lowering it by 10 until the bytes are at
        // most 512000 or quality reaches 0, which is at most 11 encodings. For example, 800000
        // bytes at 100 and 450000 at 90 stops at 90.
        int options = 100;

        image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

        while (baos.toByteArray().length > 512000 && options > 0) {    //循环判断如果压缩后图片是否大于500kb,大于继续压缩
            // 重置baos即清空baos
            baos.reset();

            options -= 10;//每次都减少10

            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
        }

        // The result is decoded back into a Bitmap, so the byte limit applies only to the JPEG
        // data, not to the returned bitmap's memory. The alpha channel is lost, since JPEG has
        // none.
        return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);//把压缩后的数据解码成bitmap
    }

    //通过Uri拿到地址
    private static String getImagePath(Uri uri) {
        String imagePath = null;
        if (uri == null) {
            return null;
        }
        // A null or file scheme gives the path directly. A content URI is resolved through the
        // MediaStore DATA column. Otherwise, when that column or row is missing, or when activity
        // is null, the result is null.
        String scheme = uri.getScheme();
        if (scheme == null)
            imagePath = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            imagePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            if (activity != null) {
                Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);


                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex >= 0 && cursor.moveToFirst()) {
                        imagePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        }
        return imagePath;
    }

    private static void startPhotoZoom(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        // The grants let the crop app read the source content URI and write its output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", true);
        // 裁剪框的比例，1：1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("circleCrop", true);

        // 图片输出格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        // 图片输出地址
        uritempFile = Uri.parse("file://" + "/"
                + Environment.getExternalStorageDirectory().getPath()
                + "/small.jpg");
        // The output is a fixed small.jpg at the storage root, overwritten by each crop and read
        // back in the PHOTO_RESULT branch.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempFile);
        if (activity != null) {
            // With no activity, no crop starts and the flow ends without any message to Unity.
            activity.startActivityForResult(intent, PHOTO_RESULT);
        }
    }

    //裁剪成圆形
    private static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        // Keeps a square with side min(width, height). A tall image keeps its top square, for
        // example 300x500 gives src 0,0,300,300. A wide image keeps its horizontal centre, for
        // example 400x300 gives clip 50 and src 50,0,350,300.
        if (width <= height) {
            // This is integer division before widening, so a side of 301 gives a radius of 150.0.
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            // This is also integer division: 401x300 gives clip 50, so src spans 50..351, which is
            // 301 pixels scaled into 300.
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        // ARGB_8888 keeps an alpha channel, so the area outside the circle can stay transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        paint.setAntiAlias(true);// 设置画笔无锯齿
        // Clears the canvas to fully transparent before the circle mask is drawn.
        canvas.drawARGB(0, 0, 0, 0); // 填充整个Canvas
        paint.setColor(color);
        canvas.drawCircle(roundPx, roundPx, roundPx, paint);// 画圆
        // SRC_IN keeps the bitmap's pixels only where the opaque circle was drawn, so the grey
        // fill never shows and the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));// 设置两张图片相交时的模式
        canvas.drawBitmap(bitmap, src, dst, paint); //以Mode.SRC_IN模式合并bitmap和已经draw了的Circle
        return output;
    }

}
