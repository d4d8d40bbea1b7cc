/*
 * Checks that the full-screen viewer loads the image named by the BUCKET_URL extra and closes on a
 * tap. A 5×3 PNG is generated with ImageIO and uploaded, so the decoded bitmap's size identifies
 * it as the uploaded file.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ImageViewerActivityTest extends AppTestCase {

    @Test
    public void showsTheBucketUrlImageAndClosesOnATap() throws Exception {
        register("13800000021");
        api("AlbumServlet.do", "addAlbum");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 5 by 3 RGB image encoded as PNG; its unequal sides let both dimensions be
        // checked separately.
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        String image = upload("1", png.toByteArray());

        // as the detail's tap on its image starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity.class)
                .putExtra("BUCKET_URL", "http://images.example/" + image);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ImageView view = (ImageView) viewer.findViewById(R.id.image_viewer_image);
        // Loading is asynchronous, so the test waits until the view holds a bitmap 5 pixels wide
        // and only then checks its height of 3.
        idleUntil(() -> {
            Drawable shown = view.getDrawable();
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 5;
        });
        assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

        view.performClick();
        assertTrue(viewer.isFinishing());
    }
}
