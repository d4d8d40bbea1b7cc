package com.zalrenia.mitu.photup.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.view.View;

import com.zalrenia.mitu.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the photo picker.
 */
public class Utils {

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The layout of the bucket spinner's items.
     */
    public static int getSpinnerItemResId() {
        return R.layout.item_spinner;
    }

    /**
     * A bitmap of the view as it is drawn now, at its size.
     */
    public static Bitmap drawViewOntoBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A new file for a camera photo, e.g. "IMG_20160102_030405.jpg" on the external storage.
     */
    public static File getCameraPhotoFile() {
        String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss'.jpg'", Locale.US).format(new Date());
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * @return The file path the media store gives for the content URI, or null when it has none.
     */
    public static String getPathFromContentUri(ContentResolver cr, Uri contentUri) {
        String path = null;
        Cursor cursor = cr.query(contentUri, new String[]{MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
