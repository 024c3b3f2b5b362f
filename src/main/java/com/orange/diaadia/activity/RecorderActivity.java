/*
 * Records a voice note from the microphone into a new file on external storage, and plays back
 * either that file or one passed in through the fileName extra. Start builds and starts a
 * MediaRecorder plus a one-second Timer; the Timer's ticks go to a Handler that updates the
 * elapsed-time label. Stop releases the recorder and builds a MediaPlayer on the new file. Play
 * starts that player along with a polling thread that moves the seek bar. Record, stop and play
 * each pass checkPermissions first. Each way of leaving releases recorder, timer and player
 * through exit() and returns an action code to the caller: 1 from the layout's back view, 0 from
 * the back key, -1 from delete.
 */
package com.orange.diaadia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.utils.TargetAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

public class RecorderActivity extends DDBaseActivity {
    private static final String AUDIO_RECORDER_FOLDER = "AudioRecorder";
    private static final String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private static final String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    private MediaRecorder recorder = null;
    /**
     * Index into both output_formats and file_exts, so the container and the file extension stay
     * paired; with 0, recordings use MPEG_4 and end in .mp4.
     */
    private int currentFormat = 0;
    private int[] output_formats = {MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.OutputFormat.THREE_GPP};
    private String[] file_exts = {AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP};
    /**
     * True while the screen holds a file handed in for editing, in which case delete leaves the
     * file on disk. A new recording clears it, so deleting afterwards removes that new file.
     */
    private boolean isEdition = false;
    private TextView txtTimer;
    private LinearLayout btnDelete;
    private View lLayoutBack;
    /**
     * Path of the current audio file: the caller's extra at first, then each new recording's path
     * set in getFilename, and sent back in the result Intent.
     */
    String fileName;

    private View viewPlayer;
    private View viewTime;
    private LinearLayout btnPlay;
    private TextView txtInitTime;
    private TextView txtEndTime;
    private SeekBar mSeekBar;
    /**
     * Player for fileName; null until initMediaPlayer succeeds and null again after exit releases
     * it, which the polling thread checks in order to stop.
     */
    private MediaPlayer mp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_audio_recorder);

        // An absent or empty fileName means there is nothing to play yet, so the timer view is
        // shown instead of the player.
        fileName = getIntent().getStringExtra("fileName");
        isEdition = getIntent().getBooleanExtra("edit", false);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        btnDelete = (LinearLayout) findViewById(R.id.btnDelete);
        lLayoutBack = findViewById(R.id.lLayoutBack);

        viewPlayer = findViewById(R.id.viewPlayer);
        viewTime = findViewById(R.id.viewTime);
        btnPlay = (LinearLayout) findViewById(R.id.btnPlay);
        txtInitTime = (TextView) findViewById(R.id.txtInitTime);
        txtEndTime = (TextView) findViewById(R.id.txtEndTime);
        mSeekBar = (SeekBar) findViewById(R.id.PlayerSeekBar);
        // The bar only follows playback; while it is disabled the user cannot drag it.
        mSeekBar.setClickable(false);
        mSeekBar.setEnabled(false);

        if (fileName != null && !fileName.isEmpty()) {
            viewTime.setVisibility(View.GONE);
            viewPlayer.setVisibility(View.VISIBLE);
            initMediaPlayer();
        }else {
            viewTime.setVisibility(View.VISIBLE);
            viewPlayer.setVisibility(View.GONE);
        }

        Typeface face = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
        txtTimer.setTypeface(face);
        ((TextView)findViewById(R.id.txtTtlOptions)).setTypeface(face);
        ((TextView)findViewById(R.id.txtPictureDelete)).setTypeface(face);
        ((TextView)findViewById(R.id.txtStart)).setTypeface(face);
        ((TextView)findViewById(R.id.txtStop)).setTypeface(face);
        ((TextView)findViewById(R.id.txtBack)).setTypeface(face);

        initListeners();
        // Starts idle: Start is enabled and Stop is disabled until a recording begins.
        enableButtons(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("edit", isEdition);
        outState.putString("fileName", fileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate, so the views are already found. The saved path replaces the
        // intent's one, which matters once a new recording was made, and the player is rebuilt on
        // it.
        fileName = savedInstanceState.getString("fileName");
        isEdition = savedInstanceState.getBoolean("edit", false);

        if (fileName != null && !fileName.isEmpty()) {
            viewTime.setVisibility(View.GONE);
            viewPlayer.setVisibility(View.VISIBLE);
            initMediaPlayer();
        }else {
            viewTime.setVisibility(View.VISIBLE);
            viewPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Releases recorder, timer and player before finishing; action 0 tells the caller the
        // screen was left with the system back key, still carrying the current path.
        exit();
        Intent response = new Intent();
        response.putExtra("action", 0);
        response.putExtra("fileName", fileName);
        setResult(RESULT_OK, response);
        finish();
    }

    private void initMediaPlayer(){
        // Without both permissions nothing is built here; the Play button tries again on a later
        // tap.
        if (checkPermissions()) {
            // A player built before (on restore, or for an earlier recording) is let go first.
            if (mp != null) {
                mp.release();
            }
            mp = MediaPlayer.create(this, Uri.parse(fileName));
            // create returns null for a file it cannot play; the screen then has no player.
            if (mp == null) {
                return;
            }
            // The duration is in milliseconds, so it sets the seek bar range directly and is
            // formatted by getTime in millisecond mode; for example, 83000 gives 1:23.
            int duration = mp.getDuration();
            mSeekBar.setMax(duration);

            txtInitTime.setText("0:00");
            txtEndTime.setText(getTime(duration, true));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a back, save or delete exit has already run, every resource is null, so this
        // second call does nothing.
        exit();
    }

    /**
     * Each resource is checked against null and set back to null after release, so exit can be
     * called more than once. An exception from any step is caught and logged, and the steps after
     * it in the block are skipped.
     */
    private void exit() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if(recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            }

            if( mp != null) {
                mp.stop();
                mp.reset();
                mp.release();
                mp = null;
            }
        }catch (Exception e) {
            Log.e("DiaADia", "Error close recorder" + e.getMessage() );
        }
    }

    private void initListeners() {
        ((LinearLayout) findViewById(R.id.btnStart)).setOnClickListener(btnClick);
        ((LinearLayout) findViewById(R.id.btnStop)).setOnClickListener(btnClick);

        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout's back view saves: it returns action 1 along with the path.
                saveAndExit();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
                try{
                    // Only a file recorded on this screen is removed; a file passed in for editing
                    // stays. A null fileName throws here and the empty catch skips the delete, yet
                    // the screen still finishes with action -1 and no path.
                    if (fileName.length() > 0 && !isEdition) {
                          File file = new File(fileName);
                        file.delete();
                    }
                }catch (Exception e) {}
                Intent response = new Intent();
                response.putExtra("action", -1);
                setResult(RESULT_OK, response);
                finish();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            private Handler mHandlerSeekBar = new Handler();

            @Override
            public void onClick(View v) {
                try {
                    if (checkPermissions()) {
                        // The player is built here when storage was granted after the screen
                        // opened.
                        if (mp == null) {
                            initMediaPlayer();
                        }
                        if (mp == null) {
                            return;
                        }
                        // One button toggles: when idle or paused it starts playback, and while
                        // playing it pauses.
                        if (!mp.isPlaying()) {
                            mp.setOnErrorListener(errorPlayerListener);
                            mp.setOnCompletionListener(completionPlayerListener);

                            // Started first, so the polling thread below finds it playing.
                            mp.start();

                            // Polls every 500 ms on a background thread and stops once the player
                            // is paused, finished or released (mp null), or the position reaches
                            // the duration. It starts from the bar's current progress, so a
                            // resumed play keeps its place.
                            new Thread(new Runnable() {
                                public void run() {
                                    final int total = mp.getDuration();
                                    int currentPosition = mSeekBar.getProgress();
                                    while (mp != null && mp.isPlaying() && currentPosition < total) {
                                        try {
                                            Thread.sleep(500L);
                                            currentPosition = mp.getCurrentPosition();
                                        } catch (InterruptedException e) {
                                        } catch (Exception e) {
                                        }
                                        if (mp != null && mp.isPlaying()) {
                                            final int time = currentPosition;
                                            mSeekBar.setProgress(currentPosition);
                                            // The label is a view, so its text is set on the UI
                                            // thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    txtInitTime.setText(getTime(time, true));
                                                }
                                            });
                                        }
                                    }
                                }
                            }).start();

                            // Shows the pause icon while playing; the pause branch and the
                            // completion listener set the play icon back.
                            TargetAPI.setBackground(btnPlay, getResources().getDrawable(R.drawable.ic_audio_pause));
                        } else {
                            mp.pause();
                            TargetAPI.setBackground(btnPlay, getResources().getDrawable(R.drawable.ic_audio_play));
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user changes seek. The polling thread's setProgress calls report fromUser
                // as false, so they never move the player.
                if (mp != null && fromUser) {
                    mp.seekTo(progress);
                }
            }
        });
    }

    private void saveAndExit() {
        // Action 1 tells the caller to keep the file at fileName.
        exit();
        Intent response = new Intent();
        response.putExtra("action", 1);
        response.putExtra("fileName", fileName);
        setResult(RESULT_OK, response);
        finish();
    }

    /**
     * Called when playback reaches the end. It resets the time label and the bar to the start and
     * shows the play icon, so the next tap plays from the beginning.
     */
    private MediaPlayer.OnCompletionListener completionPlayerListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.e("DiaADia", "Completion");
            if(mp != null) {
                txtInitTime.setText("0:00");
                txtEndTime.setText(getTime(mp.getDuration(), true));

                mSeekBar.setProgress(0);
                TargetAPI.setBackground(btnPlay, getResources().getDrawable(R.drawable.ic_audio_play));
            }
        }
    };

    private MediaPlayer.OnErrorListener errorPlayerListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e("DiaADia", "Error: " + what + ", " + extra);
            // Returning false marks the error as unhandled, which per MediaPlayer makes the
            // completion listener run next and reset the controls.
            return false;
        }
    };

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnStart: {
                    Log.i("DiaADia", "Start Recording");
                    // The player controls are reset before the permission check, so they are
                    // cleared even when recording does not start.
                    mSeekBar.setProgress(0);
                    txtInitTime.setText("0:00");
                    if (checkPermissions()) {
                        startRecording();
                    }
                    break;
                }
                case R.id.btnStop: {
                    Log.i("DiaADia", "Stop Recording");
                    if (checkPermissions()) {
                        stopRecording();
                    }
                    break;
                }
            }
        }
    };

    private void enableButton(int id,boolean isEnable) {
        ((LinearLayout) findViewById(id)).setEnabled(isEnable);
    }

    /**
     * Start and Stop are always in opposite states, so only one of them can be tapped at a time.
     */
    private void enableButtons(boolean isRecording) {
        enableButton(R.id.btnStart, !isRecording);
        enableButton(R.id.btnStop, isRecording);
    }

    /**
     * As a side effect, stores the new path in fileName. The name is the current time in
     * milliseconds plus the extension picked by currentFormat; a clock reading of 12345 ms would
     * give 12345.mp4 inside AudioRecorder under the external storage root.
     */
    private String getFilename() {
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File file = new File(filepath, AUDIO_RECORDER_FOLDER);

        if (!file.exists()) {
            file.mkdirs();
        }

        fileName = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + file_exts[currentFormat]);

        return fileName;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions() {
        // Runtime permissions exist only from API 23; below it the install-time grants stand, and
        // this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Comprobamos si el permiso ya fue concedido
            if ( checkSelfPermission( Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED || checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
                // Only one permission is asked per call, the microphone first; storage is asked on
                // a later call once the microphone is granted. When the system says a rationale is
                // due, a snackbar pointing to the settings is shown instead of the dialog.
                if ( checkSelfPermission( Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED ) {
                    if ( shouldShowRequestPermissionRationale( Manifest.permission.RECORD_AUDIO ) ) {
                        showRecordPermissionDenied();
                    } else {
                        // The request codes must match the cases in
                        // onRequestPermissionsResult.
                        requestPermissions( new String[] { Manifest.permission.RECORD_AUDIO }, DDConstants.PERMISSIONS_REQUEST_RECORD_AUDIO );
                    }
                } else {
                    if ( shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                        showStoragePermissionDenied();
                    } else {
                        requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, DDConstants.PERMISSIONS_REQUEST_STORAGE );
                    }
                }

                // Returns false whenever either permission is missing, even if a request dialog
                // was just opened, so the user must tap again after granting.
                return false;
            }
        }
        return true;
    }

    private void startRecording() {
        // The buttons switch before prepare so that Stop is enabled; on failure the catch switches
        // them back.
        enableButtons(true);
        recorder = new MediaRecorder();
        // The setters run in the order MediaRecorder requires: source, then output format, then
        // encoder and output file, with prepare before start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(output_formats[currentFormat]);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Kept so a failed start can restore the earlier path, which getFilename overwrites.
        String previous = fileName;
        recorder.setOutputFile(getFilename());

        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        try {
            viewTime.setVisibility(View.VISIBLE);
            viewPlayer.setVisibility(View.GONE);
            recorder.prepare();
            recorder.start();
            startTimer();
            // A fresh recording is no longer the edited file, so delete may remove it.
            isEdition = false;
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // Nothing is recorded: the recorder is let go, Stop is disabled again and fileName
            // names the file it named before.
            recorder.release();
            recorder = null;
            fileName = previous;
            enableButtons(false);
        }
    }

    private void stopRecording() {
        enableButtons(false);
        // With no recorder (Stop tapped while nothing records), only the timer stop, the player
        // build and the view switch happen.
        if(recorder != null) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        stopTimer();
        // Builds the player on the file just written, releasing any older player first.
        initMediaPlayer();
        viewTime.setVisibility(View.GONE);
        viewPlayer.setVisibility(View.VISIBLE);
    }

    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.e("DiaADia", "Error: " + what + ", " + extra);
        }
    };

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.w("DiaADia", "Warning: " + what + ", " + extra);
        }
    };

    private TimerTask mCanceledTimeTask;
    protected Timer timer;

    /**
     * Cancels the ticks. The timer field keeps the cancelled Timer until exit clears it or
     * startTimer replaces it.
     */
    protected void stopTimer(){
        if (timer != null)
            timer.cancel();
    }

    protected void startTimer() {
        startTimer(0);
    }

    /**
     * Ticks start immediately and repeat every second on the Timer's own thread. tic is
     * incremented before sending, so the first message carries time+1; for startTimer(0) that is
     * 1, shown as 0:01.
     */
    protected void startTimer(int time) {
        timer = new Timer();
        timer.schedule(mCanceledTimeTask = new TimerTask() {
            private int tic = time;

            @Override
            public void run() {
                tic++;
                Message ticNotify = new Message();
                Bundle mBundle = ticNotify.getData();
                mBundle.putInt("tic", tic);
                // The Timer thread cannot touch views, so the count goes to mHandler.
                mHandler.sendMessage(ticNotify);
            }
        }, 0L, 1000L);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may set the
     * label.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int tic = msg.getData().getInt("tic");
            txtTimer.setText(getTime(tic, false));
        }
    };

    /**
     * tic is in milliseconds when isMiliseconds is true, and otherwise in seconds multiplied by
     * 1000; for example, 75 seconds becomes 75000 ms and formats as 1:15.
     */
    private String getTime(int tic, boolean isMiliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("m:ss", Locale.getDefault());
        // A duration, not a time of day: read in UTC so no zone offset shifts the minutes.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = sdf.format(new Date(tic * ( isMiliseconds ? 1 : 1000 )));
        return text;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults) {
        switch (requestCode) {
            case DDConstants.PERMISSIONS_REQUEST_RECORD_AUDIO: {
                // A grant triggers nothing more; the user taps the button again to go on.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                }
                break;
            }
            case DDConstants.PERMISSIONS_REQUEST_STORAGE: {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                } else if ( shouldShowRequestPermissionRationale( Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                    showStoragePermissionDenied();
                }
            break;
            }
        }
    }

    /**
     * Long snackbar whose action opens this app's details page in the system settings, where
     * permissions can be granted by hand.
     */
    public void showStoragePermissionDenied() {
        Snackbar snackbar = Snackbar.make( findViewById( R.id.main ),
                getResources().getString( R.string.message_micro_storage_permission_snackbar ),
                Snackbar.LENGTH_LONG );
        snackbar.setAction(getResources().getString(R.string.settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        Intent intent = new Intent();
                        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                        Uri uri = Uri.fromParts( "package", getPackageName(), null );
                        intent.setData( uri );
                        startActivity( intent );
                    }
                } );
        snackbar.show();
    }

    /**
     * Same as the storage snackbar, but with the microphone message.
     */
    public void showRecordPermissionDenied() {
        Snackbar snackbar = Snackbar.make( findViewById( R.id.main ),
                getResources().getString( R.string.message_no_record_permission_snackbar ),
                Snackbar.LENGTH_LONG );
        snackbar.setAction(getResources().getString(R.string.settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        Intent intent = new Intent();
                        intent.setAction( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                        Uri uri = Uri.fromParts( "package", getPackageName(), null );
                        intent.setData( uri );
                        startActivity( intent );
                    }
                } );
        snackbar.show();
    }
}
