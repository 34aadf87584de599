package com.pellevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pellevel.AppsBuilderApplication.DownloadData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NetworkTest extends AppTestSupport {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void failedDownloadGivesNull() throws Exception {
        AtomicReference<DownloadData> answer = new AtomicReference<>();
        Utilities.getRemoteFile(activity, app.getServer() + "/images/none.png", null, answer::set, false);
        waitFor(() -> answer.get() != null);
        assertNull(answer.get()._result);
    }

    @Test
    public void imageLoadsOnceThenComesFromMemory() throws Exception {
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(images, "logo.png"));
        String url = app.getServer() + "/images/logo.png";
        AtomicReference<Bitmap> loaded = new AtomicReference<>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null)
                    loaded.set(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        };
        AppsBuilderApplication.getImageLoader(activity).get(url, listener);
        waitFor(() -> loaded.get() != null);
        assertEquals(3, loaded.get().getWidth());
        assertEquals(2, loaded.get().getHeight());

        ImageLoader.ImageContainer again = AppsBuilderApplication.getImageLoader(activity).get(url, listener);
        assertNotNull(again.getBitmap());
        assertSame(loaded.get(), again.getBitmap());
    }
}
