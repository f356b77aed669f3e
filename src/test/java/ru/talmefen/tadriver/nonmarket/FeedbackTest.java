package ru.talmefen.tadriver.nonmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import ru.talmefen.stub.DispatchServer;

/** Feedback from the drawer: a message with a photo, posted as a multipart form to the feedback host. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends SignedIn {
    /**
     * The uploads go to an https host, so these tests use Host.httpsServer, which waits for port
     * 443, instead of the plain dispatch server.
     */
    @Override
    DispatchServer startServer() throws Exception {
        return Host.httpsServer();
    }

    @Test
    public void feedbackWithAPhotoIsUploaded() throws Exception {
        menu(MainMenuAction.SEND_FEEDBACK_MENU);
        View form = shown(Feedback_Fragment.class).getView();
        ((TextView) form.findViewById(R.id.etMessage)).setText("Не приходит звук заказа");
        click(form.findViewById(R.id.bAddPhoto));
        // The add-photo click must have started an activity for result. Its intent is passed back
        // to receiveResult below so that the result matches that pending request.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(act.getCacheDir(), "screen.jpg");
        // The 3000 zero bytes give the size that the upload record must report at the end as "3000
        // bytes".
        Files.write(photo.toPath(), new byte[3000]);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Runs the main looper so that the picked file is in the attachment list before it is
        // counted.
        host.pump();
        assertEquals(1, ((RecyclerView) form.findViewById(R.id.rvAttachments)).getAdapter().getItemCount());
        click(form.findViewById(R.id.bSend));
        assertTrue(await(() -> dialogText().contains("Спасибо! Отзыв отправлен."), 10_000));
        // The server records each upload as one line, and the first is this test's. Other fields
        // sit between the version and the login, so only the start and the end of the line are
        // matched.
        String upload = server.uploads.get(0);
        assertTrue(upload, upload.startsWith("feedback {message=Не приходит звук заказа, version=661,"));
        assertTrue(upload, upload.contains("login=driver1, attachments[]:screen.jpg=3000 bytes}"));
    }

    @Test
    public void unreachableHostShowsTheFailure() throws Exception {
        menu(MainMenuAction.SEND_FEEDBACK_MENU);
        View form = shown(Feedback_Fragment.class).getView();
        ((TextView) form.findViewById(R.id.etMessage)).setText("Не приходит звук заказа");
        // With the server stopped before the click, the send cannot connect. The wait of up to 10
        // s covers the failure reaching the dialog.
        server.stop();
        click(form.findViewById(R.id.bSend));
        assertTrue(await(() -> dialogText().contains("Не удалось отправить отзыв"), 10_000));
    }
}
