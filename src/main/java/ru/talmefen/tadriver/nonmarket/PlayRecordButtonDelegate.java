/*
 * Drives one floating button through a small state machine for playing a downloaded voice record.
 * A click starts a GetRecordThread download, pauses the MediaPlayer or resumes it, depending on
 * recordPlayingState. When the download finishes, the player is prepared from a cached wav file;
 * the prepared listener then either starts playback (autostart) or shows the total length, and
 * swaps the loading spinner for the timer label. While playing, a ProgressUpdateThread refreshes
 * the remaining time; it is stopped on completion or in destroy, and destroy also releases the
 * player.
 */
package ru.talmefen.tadriver.nonmarket;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
class PlayRecordButtonDelegate {
    private final FloatingActionButton playButton;
    private final TextView tvProgressTimer;
    private final ProgressBar pbRecordLoading;
    private final ConstraintLayout constraintLayout;
    private final Context CTX;
    private final MediaPlayer mediaPlayer;
    /**
     * Passed to GetRecordThread on every load; it only changes through setRecord.
     */
    private long record_id;
    /**
     * Read in the prepared listener: true starts playback at once, false only shows the record
     * length and waits for a click.
     */
    private boolean autostart;
    /**
     * Non-null while a ticker is running; the completion listener sets it back to null so the next
     * resume creates a fresh one.
     */
    private ProgressUpdateThread progressUpdateThread;
    private final ArrayList<String> IP;
    enum RecordPlayingState {UNLOADED, LOADING, PLAYING, PAUSED, ERROR,}
    /**
     * Starts UNLOADED so the first click triggers a download.
     */
    private RecordPlayingState recordPlayingState = RecordPlayingState.UNLOADED;

    PlayRecordButtonDelegate(@NonNull FloatingActionButton playButton, @Nullable TextView tvProgressTimer, @Nullable ProgressBar pbRecordLoading, @Nullable ConstraintLayout constraintLayout, @NonNull ArrayList<String> IP, @NonNull Context ctx){
        this.playButton = playButton;
        this.tvProgressTimer = tvProgressTimer;
        this.pbRecordLoading = pbRecordLoading;
        this.constraintLayout = constraintLayout;
        this.IP = IP;
        CTX = ctx;
        this.playButton.setOnClickListener(view -> listenRecordClick());

        mediaPlayer = new MediaPlayer();
        // Runs once the player has prepared the downloaded file.
        mediaPlayer.setOnPreparedListener(play -> {
            if (autostart) {
                play.start();
                recordPlayingState = RecordPlayingState.PLAYING;
                progressUpdateThread = new ProgressUpdateThread(progressUpdateCallback);
                progressUpdateThread.start();
                playButton.setImageResource(R.drawable.ic_pause_material);
            } else {
                recordPlayingState = RecordPlayingState.PAUSED;
                if (tvProgressTimer != null) {
                    // Worked example: 125000 ms gives 125 s, which is 2 min 5 s and shows as
                    // "2:05".
                    int duration_sec = mediaPlayer.getDuration() / 1000; //длительность прочитанного файла в секундах
                    int minutes = duration_sec / 60;
                    int sec = duration_sec % 60;
                    tvProgressTimer.setText(String.format(Locale.getDefault(),"%01d:%02d", minutes, sec));
                }
            }
            // Inside the given ConstraintLayout, visibility is changed through a cloned
            // ConstraintSet that is applied back to it. Otherwise each view is set directly.
            if (pbRecordLoading != null || tvProgressTimer != null) {
                if (constraintLayout != null) {
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    if (pbRecordLoading != null) {
                        constraintSet.setVisibility(pbRecordLoading.getId(), ConstraintSet.GONE);
                    }
                    if (tvProgressTimer != null) {
                        constraintSet.setVisibility(tvProgressTimer.getId(), ConstraintSet.VISIBLE);
                    }
                    constraintSet.applyTo(constraintLayout);
                } else {
                    if (pbRecordLoading != null) {
                        pbRecordLoading.setVisibility(View.GONE);
                    }
                    if (tvProgressTimer != null) {
                        tvProgressTimer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Rewinds to the start so the next click replays from the beginning. The state becomes
        // PAUSED rather than UNLOADED, so the file is not downloaded again.
        mediaPlayer.setOnCompletionListener(play -> {
            play.seekTo(0);
            if (progressUpdateThread != null) {
                progressUpdateThread.interrupt();
                try {
                    // Waits for the ticker loop to exit; the interrupt cuts its sleep short. Its
                    // final message then posts onFinish, which resets the label to the full
                    // length.
                    progressUpdateThread.join();
                    progressUpdateThread = null;
                } catch (InterruptedException ignored) {
                }
            }
            recordPlayingState = RecordPlayingState.PAUSED;
            playButton.setImageResource(R.drawable.ic_play_arrow);
        });
    }

    private void listenRecordClick(){
        // LOADING ignores clicks so repeated taps cannot start parallel downloads. ERROR behaves
        // like UNLOADED, so a click retries the download.
        switch (recordPlayingState) {
        case UNLOADED:
        case ERROR: {
            loadRecord();
            break;
        }
        case LOADING:
            break;
        // Pausing leaves the ticker running; it keeps repainting the same remaining time.
        case PLAYING: { //Если проигрывается - нажатие паузит
            mediaPlayer.pause();
            recordPlayingState = RecordPlayingState.PAUSED;
            playButton.setImageResource(R.drawable.ic_play_arrow);
            break;
        }
        case PAUSED: {
            mediaPlayer.start();
            recordPlayingState = RecordPlayingState.PLAYING;
            playButton.setImageResource(R.drawable.ic_pause_material);
            // A ticker exists here after a click-pause, and is null after completion, so only the
            // second case needs a new one.
            if (progressUpdateThread == null) {
                progressUpdateThread = new ProgressUpdateThread(progressUpdateCallback);
                progressUpdateThread.start();
            }
            break;
        }
        }
    }

    /**
     * Starts the background download, shows the spinner and moves to LOADING; playback setup
     * continues in the callbacks below.
     */
    public void loadRecord() {
        GetRecordThread getRecordThread = new GetRecordThread(record_id, CTX, IP, new GetRecordThread.GetRecordThreadCallback() {
            @Override
            public void onRecordDownloaded(int play) {
                try {
                    // reset returns the player to its idle state, because setDataSource is only
                    // allowed there and the player may still hold an earlier record.
                    mediaPlayer.reset();
                    // The record is read from speech.wav in the app cache directory. A failure in
                    // reset, setDataSource or prepare marks ERROR, so the next click downloads
                    // again.
                    mediaPlayer.setDataSource(CTX, Uri.parse(CTX.getCacheDir() + "/speech.wav"));
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    recordPlayingState = RecordPlayingState.ERROR;
                }
            }

            @Override
            public void onProgress(String str) {
                // The toast is only shown when an application context is available.
                if (CTX.getApplicationContext() == null) {return;}
                Toast.makeText(CTX, str, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                Context applicationContext = CTX.getApplicationContext();
                if (applicationContext == null) {return;}
                Toast.makeText(applicationContext, R.string.record_not_received, Toast.LENGTH_SHORT).show();
                recordPlayingState = RecordPlayingState.ERROR;
            }
        });
        getRecordThread.start();
        if (pbRecordLoading != null) {
            if (constraintLayout != null) {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.setVisibility(this.pbRecordLoading.getId(), ConstraintSet.VISIBLE);
                constraintSet.applyTo(constraintLayout);
            }
            else {
                pbRecordLoading.setVisibility(View.VISIBLE);
            }
        }
        recordPlayingState = RecordPlayingState.LOADING;
    }

    /**
     * Only stores the values; they take effect on the next loadRecord.
     */
    void setRecord(long record_id, boolean autostart) {
        this.record_id = record_id;
        this.autostart = autostart;
    }

    /**
     * Stops and waits for the ticker, then releases the player; the delegate cannot play anything
     * afterwards.
     */
    void destroy(){
        if(progressUpdateThread !=null){
            progressUpdateThread.interrupt();
            try {
                progressUpdateThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mediaPlayer.release();
    }

    /**
     * Both methods run on the main looper through ProgressUpdateThread's handler.
     * IllegalStateException from player calls in a state that does not allow them, such as after
     * release, is swallowed so a late tick does nothing.
     */
    private final ProgressUpdateThread.Callback progressUpdateCallback = new ProgressUpdateThread.Callback() {
        @Override
        public void onUpdate() {
            try{
                // Worked example: a length of 125000 ms at position 65500 leaves 59500 ms, which
                // is 59 s and shows as "0:59".
                int duration_sec = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000; //оставшееся время воспроизведения в секундах
                int minutes = duration_sec / 60;
                int sec = duration_sec % 60;
                if (tvProgressTimer != null) {
                    tvProgressTimer.setText(String.format(Locale.getDefault(),"%01d:%02d", minutes, sec));
                }
            }
            catch (IllegalStateException ignored){}
        }

        @Override
        public void onFinish() {
            try{
                int duration_sec = mediaPlayer.getDuration() / 1000; //длительность прочитанного файла в секундах
                int minutes = duration_sec / 60;
                int sec = duration_sec % 60;
                if (tvProgressTimer != null) {
                    tvProgressTimer.setText(String.format(Locale.getDefault(),"%01d:%02d", minutes, sec));
                }
            }
            catch (IllegalStateException ignored){}
        }
    };

}
