/*
 * Exercises QRCode's static helpers under Robolectric: encoding and decoding a QR image file,
 * scaling an image, downloading a code image from TaskServer's HTTP service, deleting a gallery
 * image through GalleryProvider, and choosing storage folders. Each helper answers with an int, 1
 * on success and a negative code for each failure the tests provoke. image writes a white PNG of
 * the given size into the cache folder, so convertImage and deleteGalleryImage get real files.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.example.pinglundi.R;
import com.example.stubs.GalleryProvider;
import com.example.stubs.TaskServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = app.getCacheDir();

    private String image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void encodedImageDecodesToItsText() {
        String path = new File(dir, "code.png").getPath();
        assertEquals(1, QRCode.encodeImage("投票地址 http://www.example.com/vote?id=11", path));
        assertEquals("投票地址 http://www.example.com/vote?id=11", QRCode.decodeImage(path));
        // The folder none does not exist under the cache folder, so writing the file fails with
        // -2.
        assertEquals(-2, QRCode.encodeImage("x", new File(dir, "none/code.png").getPath()));
    }

    @Test
    public void convertImageScalesOnlyNonSquareImagesLargeEnough() throws Exception {
        String dest = new File(dir, "dest.jpg").getPath();
        // A square image is refused, and so is a 300-wide one, which is narrower than the 320
        // target. Both give -4, and no destination file is written.
        assertEquals(-4, QRCode.convertImage(image("square.png", 400, 400), "wx", 320, dest, "2026-12-16 10:00:00", true));
        assertEquals(-4, QRCode.convertImage(image("small.png", 300, 200), "wx", 320, dest, "2026-12-16 10:00:00", true));
        assertFalse(new File(dest).exists());


        // An 800x400 image is scaled to width 320 and keeps its 2:1 ratio, so its height is 400 *
        // 320 / 800 = 160.
        assertEquals(1, QRCode.convertImage(image("wide.png", 800, 400), "wx", 320, dest, "2026-12-16 10:00:00", true));
        Bitmap scaled = BitmapFactory.decodeFile(dest);
        assertEquals(320, scaled.getWidth());
        assertEquals(160, scaled.getHeight());
    }

    @Test
    public void downImageSavesTheBodyOrReportsTheFailure() throws Exception {
        String upload = app.getString(R.string.upload_url);
        String base = upload.substring(0, upload.indexOf('/', "http://".length()));
        TaskServer server = new TaskServer(app);
        server.start();
        try {
            String path = new File(dir, "acco.jpg").getPath();
            // The server's /qr/code/ context draws the username as a QR PNG, so decoding the saved
            // file gives the name back.
            assertEquals(1, QRCode.downImage(base + "/qr/code/?username=gh_vote11", path));
            assertEquals("gh_vote11", QRCode.decodeImage(path));
            // The server has no /missing context, so it answers 404, and downImage returns -2.
            assertEquals(-2, QRCode.downImage(base + "/missing", path));
        } finally {
            server.stop();
        }
        // The server is stopped here, so the connection fails and the result is -4.
        assertEquals(-4, QRCode.downImage(base + "/qr/code/?username=gh_vote11", new File(dir, "acco2.jpg").getPath()));
    }

    @Test
    public void deleteGalleryImageDeletesRowOrFile() throws Exception {
        // Registers the gallery stub under the authority that MediaStore image URIs use, so the
        // content resolver reaches it.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        String known = image("known.png", 10, 20);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, known);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The path is found through its _data row, and deleting that row also removes the file.
        assertEquals(1, QRCode.deleteGalleryImage(app, known));
        assertFalse(new File(known).exists());

        String unknown = image("unknown.png", 10, 20);
        // With no row for the path, the file itself is still deleted and 1 is returned. A second
        // call finds no file and gives -1.
        assertEquals(1, QRCode.deleteGalleryImage(app, unknown));
        assertFalse(new File(unknown).exists());
        assertEquals(-1, QRCode.deleteGalleryImage(app, unknown));
    }

    @Test
    public void pathsFollowTheExternalStorageState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(root + "/pinglundi/DDWeixin", QRCode.getDDWeixinCodePath(app));
        assertEquals(root + "/pinglundi/files", QRCode.getBaseFilesPath(app));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without mounted storage, both paths become the app's data folder: the files folder path
        // with "files" removed, which leaves a trailing slash.
        String data = app.getFilesDir().getAbsolutePath().replace("files", "");
        assertEquals(data, QRCode.getDDWeixinCodePath(app));
        assertEquals(data, QRCode.getBaseFilesPath(app));
        assertTrue(data.endsWith("/"));
    }
}
