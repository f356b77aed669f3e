package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Permit photos the server asks for: each shot with the camera, sent and acknowledged by its own ack (not a
 * screenshot's), then the orders come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermitPhotoTest.CameraWithPicture.class)
public class PermitPhotoTest extends SignedIn {
    /** The device's camera: Robolectric's, but a shot gives a real JPEG. */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    @Test
    public void requestedPhotosAreShotSentAndAcknowledged() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        server.sendToDriver("driver1", "permits_request " + URLEncoder.encode("[{\"id\":7,\"title\":\"Лицензия такси\","
                + "\"photos\":[{\"id\":71,\"title\":\"Лицевая сторона\"},{\"id\":72,\"title\":\"Оборот\"}]}]", StandardCharsets.UTF_8));
        assertTrue(await(() -> shown(Photo_Fragment.class) != null, 5_000));
        assertEquals("Лицензия такси", text(R.id.tvPermitTitle));
        for (String[] photo : new String[][]{{"71", "Лицевая сторона", "1 из 2"}, {"72", "Оборот", "2 из 2"}}) {
            assertTrue(await(() -> text(R.id.tvPhotoTitle).equals(photo[1]), 5_000));
            assertEquals(photo[2], text(R.id.tvPhotoNum));
            click(act.findViewById(R.id.bTakePhoto));
            assertEquals(View.VISIBLE, act.findViewById(R.id.ivPhoto).getVisibility());
            synchronized (server) { // the server answers later: first comes the ack of a screenshot of order 7
                click(act.findViewById(R.id.bSend));
                server.sendToDriver("driver1", "ack snapshot 7");
                host.await(() -> false, 500);
                assertEquals(photo[1], text(R.id.tvPhotoTitle)); // this photo still waits for its own ack
            }
            assertTrue(host.received(server, "snapshot 7 " + photo[0] + " /9j/", 5_000) != null); // a JPEG in base64
        }
        assertTrue(await(() -> shown(OrdersList_Fragment.class) != null, 5_000)); // all sent: back to the orders
    }
}
