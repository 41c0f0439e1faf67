/*
 * Runs one screen that combines three kinds of audio: a five-track music player, nine hold-to-play
 * sound buttons, and two microphone recording slots that can be recorded and replayed. Music runs
 * on mp_music: playTrack picks a raw resource by track number, playMusic prepares and starts it
 * and spawns a thread running run() to move the seek bar, and endPlayMusic clears state on
 * completion and may start another track for repeat or random. Sound buttons and slot playback
 * share the single player mp, so a new press stops whatever it was looping. Recording needs a slot
 * chosen first through selectRecordTrack; the record button then writes into that slot's file
 * while it is held.
 */
package com.sysalor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;

/**
 * Implementing Runnable lets playMusic and the play button hand this activity to a new Thread,
 * whose run() keeps the seek bar in step with the music.
 */
public class PlayerActivity extends AppCompatActivity implements Runnable {
    private ImageView InfoButton;
    private ImageView InfoBannerImage;
    private ConstraintLayout InfoMainBlock;
    private ConstraintLayout InfoBannerBlock;
    private ConstraintLayout InfoCloseBlock;
    private ConstraintLayout RecordInfoMainBlock;
    private ConstraintLayout RecordInfoBannerBlock;
    private ConstraintLayout RecordInfoCloseBlock;
    private ImageView RecordInfoBannerImage;
    View InfoView;
    View RecordInfoView;
    /**
     * Shared by the nine sound buttons and both recording slots; whichever is pressed loops on it
     * until its button is released.
     */
    private MediaPlayer mp = new MediaPlayer();
    /**
     * Background music player; it is reset before each new data source in playMusic and after each
     * track in endPlayMusic.
     */
    private MediaPlayer mp_music = new MediaPlayer();
    /**
     * Track n (1 to 5) shows MusicName[n - 1] as its title; the array length also bounds
     * next/previous wraparound and the random pick.
     */
    private final String[] MusicName = {"01咕嚕咕嚕","02好奇", "03我是你的小天使", "04一個人的聖誕節", "05抓抓"};
    /**
     * Filled in onCreate with the two slot files, both in the external cache directory and
     * differing only by slot number.
     */
    private String record_path1, record_path2;
    private TextView songTitle;
    private ImageView player_play, player_next, player_prev, player_repeat, player_random;
    private SeekBar seekBar;
    private ImageView imgFuncBtn1, imgFuncBtn2, imgFuncBtn3, imgFuncBtn4,
            imgFuncBtn5, imgFuncBtn6, imgFuncBtn7, imgFuncBtn8,
            imgFuncBtn9, imgFuncBtn10, imgFuncBtn11, imgFuncBtn12;
    private ImageView iplayer_song01, iplayer_song02, iplayer_song03, iplayer_song04, iplayer_song05;
    /**
     * Both false means stopped, playing alone means sounding, and both true means paused; the play
     * button chooses its branch from this pair.
     */
    private boolean playing = false, pausing = false;
    /**
     * At most one is true, because loopTrack clears the other mode whenever it turns one on.
     */
    private boolean isRepeat=false, isRandom=false;
    /**
     * isRecording spans startRecording to stopRecording; isRecord1 and isRecord2 mark the selected
     * slot, and selectRecordTrack leaves exactly one of them true; the File flags mark a slot
     * whose file exists.
     */
    private boolean isRecording=false, isRecord1=false, isRecord2 = false, isRecord1File=false, isRecord2File=false;

    /**
     * Zero means no track has played yet, and changeTrack then does nothing; playMusic sets it to
     * 1 to 5.
     */
    private int currentTrack = 0;

    private String LOG_TAG = "sorry";
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to this request.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private MediaPlayer player = null;
    private MediaRecorder recorder = null;

    private boolean permissionToRecordAccepted = false;
    private String [] permissions = {Manifest.permission.RECORD_AUDIO};

    private boolean mStartRecording = true;
    private boolean mStartPlaying1 = true;
    private boolean mStartPlaying2 = true;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The request is asynchronous, so the views below are wired up right away and the answer
        // arrives later in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);

        // The info box is several views plus a dimming layer, all shown and hidden together by
        // openInfoBox and closeInfoBox.
        InfoMainBlock = findViewById(R.id.InfoBannerBlock);
        InfoBannerBlock = findViewById(R.id.InfoBannerBlock);
        InfoCloseBlock = findViewById(R.id.InfoCloseBlock);
        InfoBannerImage = findViewById(R.id.InfoBannerImage);

        InfoButton = findViewById(R.id.InfoButton);
        InfoView = findViewById(R.id.InfoView);
        // Returning true consumes every touch, so while the box is visible the controls underneath
        // receive none.
        InfoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The box starts hidden and only the info button opens it.
        closeInfoBox();
        InfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInfoBox();
            }
        });
        InfoCloseBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeInfoBox();
            }
        });

        // The record help box is wired like the info box, but it has no open button of its own;
        // the record button opens it when no slot is selected.
        RecordInfoMainBlock = findViewById(R.id.RecordInfoBannerBlock);
        RecordInfoBannerBlock = findViewById(R.id.RecordInfoBannerBlock);
        RecordInfoCloseBlock = findViewById(R.id.RecordInfoCloseBlock);
        RecordInfoBannerImage = findViewById(R.id.RecordInfoBannerImage);

        RecordInfoView = findViewById(R.id.RecordInfoView);
        RecordInfoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        closeRecordInfoBox();
        RecordInfoCloseBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeRecordInfoBox();
            }
        });


        songTitle = findViewById(R.id.txtSongTitle);
        player_play = findViewById(R.id.player_play);
        player_next = findViewById(R.id.player_next);
        player_prev = findViewById(R.id.player_prev);
        player_random = findViewById(R.id.player_random);
        player_repeat = findViewById(R.id.player_repeat);
        seekBar = findViewById(R.id.seekBar);

        imgFuncBtn1 = findViewById(R.id.imgFuncBtn1);
        imgFuncBtn2 = findViewById(R.id.imgFuncBtn2);
        imgFuncBtn3 = findViewById(R.id.imgFuncBtn3);
        imgFuncBtn4 = findViewById(R.id.imgFuncBtn4);
        imgFuncBtn5 = findViewById(R.id.imgFuncBtn5);
        imgFuncBtn6 = findViewById(R.id.imgFuncBtn6);
        imgFuncBtn7 = findViewById(R.id.imgFuncBtn7);
        imgFuncBtn8 = findViewById(R.id.imgFuncBtn8);
        imgFuncBtn9 = findViewById(R.id.imgFuncBtn9);
        imgFuncBtn10 = findViewById(R.id.imgFuncBtn10);
        imgFuncBtn11 = findViewById(R.id.imgFuncBtn11);
        imgFuncBtn12 = findViewById(R.id.imgFuncBtn12);

        iplayer_song01 = findViewById(R.id.iplayer_song01);
        iplayer_song02 = findViewById(R.id.iplayer_song02);
        iplayer_song03 = findViewById(R.id.iplayer_song03);
        iplayer_song04 = findViewById(R.id.iplayer_song04);
        iplayer_song05 = findViewById(R.id.iplayer_song05);

        // Only buttons 1 to 9 become sound buttons; 10 and 12 are the slot buttons and 11 is the
        // record button, each with its own listener below.
        playSound(imgFuncBtn1);
        playSound(imgFuncBtn2);
        playSound(imgFuncBtn3);
        playSound(imgFuncBtn4);
        playSound(imgFuncBtn5);
        playSound(imgFuncBtn6);
        playSound(imgFuncBtn7);
        playSound(imgFuncBtn8);
        playSound(imgFuncBtn9);

        record_path1 = getExternalCacheDir().getAbsolutePath();
        record_path1 += "/audiorecord1.3gp";

        record_path2 = getExternalCacheDir().getAbsolutePath();
        record_path2 += "/audiorecord2.3gp";

        // A file left from an earlier run marks its slot as filled and shows the full icon, so it
        // can be replayed without recording again.
        File f = new File(record_path1);
        if (f.exists()) {
            isRecord1File = true;
            imgFuncBtn10.setImageResource(R.drawable.rec_voice_full_none);
        }
        f = new File (record_path2);
        if (f.exists()) {
            isRecord2File= true;
            imgFuncBtn12.setImageResource(R.drawable.rec_voice_full_none);
        }

        // Record button. Press stops the looping sound and the music, then records into the
        // selected slot, or opens the help box if no slot is selected. Release always calls
        // stopRecording, which ignores a release when no recording was started.
        imgFuncBtn11.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Repeat and random are cleared first because endPlayMusic below would otherwise
                // start another track during recording.
                isRepeat = false;
                isRandom = false;
                player_random.setImageResource(R.drawable.player_random);
                player_repeat.setImageResource(R.drawable.player_repeat);
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    if (mp.isPlaying()) mp.stop();
                    endPlayMusic();
                    if (!isRecord1 && !isRecord2) openRecordInfoBox();
                    else {
                        imgFuncBtn11.setImageResource(R.drawable.rec_rec_press);
                        Log.d("sorry", "start recording");
                        startRecording();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imgFuncBtn11.setImageResource(R.drawable.rec_rec_none);
                    Log.d("sorry", "end recording");
                    stopRecording();
                }
                return true;
            }
        });

        // Each slot button passes every touch event, press and release alike, to selectRecordTrack
        // with its slot number.
        imgFuncBtn10.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectRecordTrack (1, event);
                return true;
            }
        });

        imgFuncBtn12.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectRecordTrack (2, event);
                return true;
            }
        });

        // Each song icon plays its own track number, the same number its resource name ends with.
        iplayer_song01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrack(1);
            }
        });
        iplayer_song02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrack(2);
            }
        });
        iplayer_song03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrack(3);
            }
        });
        iplayer_song04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrack(4);
            }
        });
        iplayer_song05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTrack(5);
            }
        });
        player_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTrack("p");
            }
        });
        player_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTrack("n");
            }
        });
        player_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopTrack("repeat");
            }
        });
        player_random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopTrack("random");
            }
        });
        // Stopped starts track 1, playing pauses, and paused resumes.
        player_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playing && !pausing ) {
                    playTrack(1);
                } else if (playing && !pausing ) {
                    mp_music.pause();
                    pausing = true;
                    player_play.setImageResource(R.drawable.player_play);
                } else if (playing && pausing) {
                    mp_music.start();
                    (new Thread(PlayerActivity.this)).start();
                    pausing = false;
                    player_play.setImageResource(R.drawable.player_pause);
                }
            }
        });

        // Completion goes through endPlayMusic so that repeat or random decides what plays next.
        mp_music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                endPlayMusic ();
            }
        });

        seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // run() also sets progress, which fires this callback; only a drag by the user
                // seeks. Progress is in milliseconds because the bar's max is the track duration.
                if (mp_music != null && fromUser) {
                    mp_music.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * On press, selects slot trackid, deselects the other, and updates both icons; if that slot
     * was already selected, has a file and no recording runs, its file loops on mp. So the first
     * press on a slot only selects it and the second plays it. On release, any loop on mp stops.
     */
    public void selectRecordTrack (int trackid, MotionEvent event) {
        Log.d("sorry", "icon10:" + isRecord1 + ", icon12:" + isRecord2 + ", record:"+isRecording);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (trackid) {
                case 1:
                    if (!isRecording) {
                        Log.d(LOG_TAG, "no recording, play record1:" + isRecord1File);
                        // isRecord1 is read before it is set below, so playback needs the slot to
                        // have been selected by an earlier press. Example: slot 1 has a file and
                        // slot 2 is selected; the first press only selects slot 1, the next one
                        // plays it.
                        if (isRecord1File) if (isRecord1) {
                            try {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                    mp.reset();
                                }

                                // The path is the slot's file, which startRecording writes and
                                // stopRecording marks as present.
                                mp.setDataSource(record_path1);
                                mp.prepare();
                                mp.setLooping(true);
                                mp.start();
                            } catch (Exception e) {
                                Log.d("sorry mp", e.getMessage());
                            }
                        }
                    }
                    // Selecting one slot always deselects the other, so a later recording has
                    // exactly one target; icons show empty or full and selected or not.
                    isRecord1 = true;
                    if (!isRecord1File)
                        imgFuncBtn10.setImageResource(R.drawable.rec_voice_empty_use);
                    else
                        imgFuncBtn10.setImageResource(R.drawable.rec_voice_full_use);
                    isRecord2 = false;
                    if (!isRecord2File)
                        imgFuncBtn12.setImageResource(R.drawable.rec_voice_empty_none);
                    else
                        imgFuncBtn12.setImageResource(R.drawable.rec_voice_full_none);
                    break;
                case 2:
                    // Checks the file flag here as well as in the inner test; the result is the
                    // same as slot 1's logic.
                    if (!isRecording && isRecord2File) {
                        Log.d(LOG_TAG, "no recording, play record2:" + isRecord2File);
                        if (isRecord2File) if (isRecord2) {
                            try {
                                if (mp.isPlaying()) {
                                    mp.stop();
                                    mp.reset();
                                }
                                mp.setDataSource(record_path2);
                                mp.prepare();
                                mp.setLooping(true);
                                mp.start();
                            } catch (Exception e) {
                                Log.d("sorry mp", e.getMessage());
                            }
                        }
                    }
                    isRecord2 = true;
                    if (!isRecord2File)
                        imgFuncBtn12.setImageResource(R.drawable.rec_voice_empty_use);
                    else
                        imgFuncBtn12.setImageResource(R.drawable.rec_voice_full_use);
                    isRecord1 = false;
                    if (!isRecord1File)
                        imgFuncBtn10.setImageResource(R.drawable.rec_voice_empty_none);
                    else
                        imgFuncBtn10.setImageResource(R.drawable.rec_voice_full_none);
                    break;
            }
        } else
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // One release handler serves both slots, since either one plays on the shared player.
            if (mp.isPlaying()) {
                mp.stop();
                mp.reset();
            }
        }
    }

    /**
     * Toggles the named mode: turning one on turns the other off, and turning either off leaves
     * both off. The _c icon marks the active mode; an unknown action changes nothing.
     */
    public void loopTrack (String action) {
        switch (action) {
            case "repeat":
                if (!isRepeat) {
                    isRepeat = true;
                    isRandom = false;
                    player_repeat.setImageResource(R.drawable.player_repeat_c);
                    player_random.setImageResource(R.drawable.player_random);
                } else {
                    isRepeat = false;
                    isRandom = false;
                    player_repeat.setImageResource(R.drawable.player_repeat);
                    player_random.setImageResource(R.drawable.player_random);
                }
                break;
            case "random":
                if (!isRandom) {
                    isRepeat = false;
                    isRandom = true;
                    player_repeat.setImageResource(R.drawable.player_repeat);
                    player_random.setImageResource(R.drawable.player_random_c);
                } else {
                    isRepeat = false;
                    isRandom = false;
                    player_repeat.setImageResource(R.drawable.player_repeat);
                    player_random.setImageResource(R.drawable.player_random);
                }
                break;
        }
    }

    /**
     * Moves one track with wraparound and restarts playback. Example: at track 5, "n" fails 5 < 5
     * and goes to 1; at track 1, "p" goes to 5. Does nothing before any track has played.
     */
    public void changeTrack(String direction) {
        if (currentTrack >0) {
            switch (direction) {
                case "n":
                    if (currentTrack < MusicName.length) currentTrack = currentTrack + 1;
                    else currentTrack = 1;
                    break;
                case "p":
                    if (currentTrack > 1) currentTrack = currentTrack - 1;
                    else currentTrack = MusicName.length;
                    break;
            }
            // Cleared so the play state after playTrack comes only from playMusic.
            playing = false;
            pausing = false;
            playTrack (currentTrack);
        }
    }

    /**
     * Installs a hold-to-play listener: press shows the pressed icon and loops the matching raw
     * sound, release restores the icon and stops the sound.
     */
    public void playSound (ImageView iv) {
        // The button number is taken from the view's resource name
        String ivid = getResources().getResourceName(iv.getId()).replace("com.sysalor:id/imgFuncBtn", "");
        // Button 10 is left without this listener; its slot listener is set in onCreate.
        if (!ivid.equals("10")) {
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        switch (ivid) {
                            case "1": iv.setImageResource(R.drawable.func_btn1_c); break;
                            case "2": iv.setImageResource(R.drawable.func_btn2_c); break;
                            case "3": iv.setImageResource(R.drawable.func_btn3_c); break;
                            case "4": iv.setImageResource(R.drawable.func_btn4_c); break;
                            case "5": iv.setImageResource(R.drawable.func_btn5_c); break;
                            case "6": iv.setImageResource(R.drawable.func_btn6_c); break;
                            case "7": iv.setImageResource(R.drawable.func_btn7_c); break;
                            case "8": iv.setImageResource(R.drawable.func_btn8_c); break;
                            case "9": iv.setImageResource(R.drawable.func_btn9_c); break;
                        }
                        // The button number picks the raw resource: button 7 gives raw/s07.
                        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/s0" + ivid);
                        try {
                            // Stop and reset return the player to its idle state, which
                            // setDataSource needs before it takes a new source.
                            if (mp.isPlaying()) {
                                mp.stop();
                                mp.reset();
                            }
                            mp.setDataSource(PlayerActivity.this, uri);
                            mp.prepare();
                            // Looping keeps the sound going for as long as the button is held.
                            mp.setLooping(true);
                            mp.start();
                        } catch (Exception e) {
                            Log.d("sorry mp", e.getMessage());
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        switch (ivid) {
                            case "1": iv.setImageResource(R.drawable.func_btn1); break;
                            case "2": iv.setImageResource(R.drawable.func_btn2); break;
                            case "3": iv.setImageResource(R.drawable.func_btn3); break;
                            case "4": iv.setImageResource(R.drawable.func_btn4); break;
                            case "5": iv.setImageResource(R.drawable.func_btn5); break;
                            case "6": iv.setImageResource(R.drawable.func_btn6); break;
                            case "7": iv.setImageResource(R.drawable.func_btn7); break;
                            case "8": iv.setImageResource(R.drawable.func_btn8); break;
                            case "9": iv.setImageResource(R.drawable.func_btn9); break;
                        }
                        if (mp.isPlaying()) {
                            mp.stop();
                            mp.reset();
                        }
                    }
                    // Consuming every event keeps the release of this press coming to this
                    // listener.
                    return true;
                }
            });
        }
    }

    public void playMusic (ImageView iv, Uri uri) {
        // The track number is the suffix of the icon's resource name: iplayer_song04 gives 4,
        // which becomes currentTrack and shows MusicName[3].
        String ivid = getResources().getResourceName(iv.getId()).replace("com.sysalor:id/iplayer_song0", "");
        currentTrack = Integer.parseInt(ivid);
        Log.d ("sorry", "current play track:" + String.valueOf(currentTrack));
        songTitle.setText(MusicName[Integer.parseInt(ivid)-1]);
        Log.d ("sorry", "play music:"+uri.toString());
        try {
            if (mp_music.isPlaying()) {
                mp_music.stop();
                player_play.setImageResource(R.drawable.player_play);
                playing = false;
            }
            Log.d(LOG_TAG, "wait to play :" + uri.toString());
            // A stopped or finished player must be reset before it takes a new data source.
            mp_music.reset();
            mp_music.setDataSource(PlayerActivity.this, uri);
            mp_music.prepare();
            seekBar.setProgress(0);
            // The bar's max is the duration in milliseconds, so its progress values are playback
            // positions that seekTo can use directly.
            seekBar.setMax(mp_music.getDuration());
            mp_music.start();
            (new Thread(PlayerActivity.this)).start();
            player_play.setImageResource(R.drawable.player_pause);
            playing = true;
        } catch (Exception e) {
            Log.d ("sorry", "play music error:"+e.getMessage());
            playing = false;
            // A failed start goes through endPlayMusic, which starts another track when random is
            // on. Repeat is held off for that call, as the same track would fail again.
            boolean repeat = isRepeat;
            isRepeat = false;
            endPlayMusic ();
            isRepeat = repeat;
        }
    }

    /**
     * Clears the music state and icons, then repeat replays currentTrack and random plays a
     * randomly chosen track; with neither mode on, playback stays stopped.
     */
    public void endPlayMusic () {
        resetTrackButton();
        if (mp_music.isPlaying()) mp_music.stop();
        mp_music.reset();
        seekBar.setProgress(0);
        songTitle.setText("");
        player_play.setImageResource(R.drawable.player_play);
        playing = false;
        pausing = false;
        // Repeat replays the same track on completion. After a failed start, playMusic holds it off.
        if (isRepeat) playTrack(currentTrack);
        if (isRandom) {
            // Math.random() is in [0, 1), so the pick is 1 to 5: 0.0 gives 1, and 0.99 gives 5.95,
            // cast down to 5.
            currentTrack = (int) (Math.random() * MusicName.length + 1);
            playTrack(currentTrack);
        }
    }

    /**
     * Maps track 1 to 5 to its icon and raw resource app01 to app05, highlighting that icon after
     * clearing the others. Any other number plays nothing and only resets the icons.
     */
    public void playTrack(int trackid) {
        // Placeholder only; each case builds its own URI before use.
        Uri uri = Uri.parse("");
        resetTrackButton();
        switch (trackid) {
            case 1:
                iplayer_song01.setImageResource(R.drawable.soundtrack_c);
                uri = Uri.parse("android.resource://" + getPackageName() + "/raw/app0" + trackid);
                playMusic (iplayer_song01, uri);
                break;
            case 2:
                iplayer_song02.setImageResource(R.drawable.soundtrack_c);
                uri = Uri.parse("android.resource://" + getPackageName() + "/raw/app0" + trackid);
                playMusic (iplayer_song02, uri);
                break;
            case 3:
                iplayer_song03.setImageResource(R.drawable.soundtrack_c);
                uri = Uri.parse("android.resource://" + getPackageName() + "/raw/app0" + trackid);
                playMusic (iplayer_song03, uri);
                break;
            case 4:
                iplayer_song04.setImageResource(R.drawable.soundtrack_c);
                uri = Uri.parse("android.resource://" + getPackageName() + "/raw/app0" + trackid);
                playMusic (iplayer_song04, uri);
                break;
            case 5:
                iplayer_song05.setImageResource(R.drawable.soundtrack_c);
                uri = Uri.parse("android.resource://" + getPackageName() + "/raw/app0" + trackid);
                playMusic (iplayer_song05, uri);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        // Only one permission is requested, so grantResults[0] is its answer. Any result other
        // than a grant closes the screen, and so does an interrupted request with no results.
        if (requestCode ==  REQUEST_RECORD_AUDIO_PERMISSION) permissionToRecordAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // This test sits outside the request-code check, so a result for any other code also
        // closes the screen while the flag is still false.
        if (!permissionToRecordAccepted) finish ();
    }

    /**
     * MediaRecorder needs its source, then its format, then its output file and encoder before
     * prepare. The selected slot's old file is deleted first, so a new take replaces it.
     */
    private void startRecording() {
        // Set before prepare so the record button's release knows there is a recording to stop; a
        // failed prepare clears it again.
        isRecording = true;
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        if (isRecord1) {
            File f = new File(record_path1);
            if (f.exists()) f.delete();
            recorder.setOutputFile(record_path1);
        }
        if (isRecord2) {
            File f = new File(record_path2);
            if (f.exists()) f.delete();
            recorder.setOutputFile(record_path2);
        }

        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            // An unprepared recorder can't start, so this take ends here.
            recorder.release();
            recorder = null;
            isRecording = false;
            return;
        }

        // Recording runs until the record button is released and stopRecording runs.
        recorder.start();
    }

    /**
     * The isRecording guard turns a release without a recording into a no-op, such as the one
     * after the help box opened. On a real stop the selected slot is marked as holding a file. A
     * take too short to capture any data makes stop() throw; its file is not valid and is deleted.
     */
    private void stopRecording() {
        if (isRecording) {
            isRecording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "stop() failed");
                // Recording only starts with a slot selected, so isRecord1 being false means slot
                // 2.
                new File(isRecord1 ? record_path1 : record_path2).delete();
                recorder.release();
                recorder = null;
                return;
            }
            recorder.release();
            recorder = null;
            if (isRecord1) {
                isRecord1File = true;
                imgFuncBtn10.setImageResource(R.drawable.rec_voice_full_none);
            }
            if (isRecord2) {
                isRecord2File = true;
                imgFuncBtn12.setImageResource(R.drawable.rec_voice_full_none);
            }
        }
    }

    /**
     * Shows every part of the info box; the touch-eating layer sits at 0.6 alpha to dim the screen
     * behind it while the rest stays opaque.
     */
    public void openInfoBox() {
        float alpha = 1.0f;
        InfoMainBlock.setVisibility(View.VISIBLE);
        InfoView.setVisibility(View.VISIBLE);
        InfoBannerBlock.setVisibility(View.VISIBLE);
        InfoCloseBlock.setVisibility(View.VISIBLE);
        InfoBannerImage.setVisibility(View.VISIBLE);

        InfoMainBlock.setAlpha(1.0f);
        InfoView.setAlpha(0.6f);
        InfoBannerImage.setAlpha(alpha);
        InfoBannerBlock.setAlpha(alpha);
        InfoCloseBlock.setAlpha(alpha);

    }

    /**
     * Hides every part and resets all alphas to 1, so the next open starts from a known state.
     */
    public void closeInfoBox() {
        float alpha = 1.0f;
        InfoMainBlock.setVisibility(View.INVISIBLE);
        InfoView.setVisibility(View.INVISIBLE);
        InfoBannerBlock.setVisibility(View.INVISIBLE);
        InfoCloseBlock.setVisibility(View.INVISIBLE);
        InfoBannerImage.setVisibility(View.INVISIBLE);
        InfoView.setAlpha(alpha);
        InfoMainBlock.setAlpha(alpha);
        InfoBannerImage.setAlpha(alpha);
        InfoBannerBlock.setAlpha(alpha);
        InfoCloseBlock.setAlpha(alpha);

    }

    /**
     * Same layout as openInfoBox, for the record help box.
     */
    public void openRecordInfoBox() {
        float alpha = 1.0f;
        RecordInfoMainBlock.setVisibility(View.VISIBLE);
        RecordInfoView.setVisibility(View.VISIBLE);
        RecordInfoBannerBlock.setVisibility(View.VISIBLE);
        RecordInfoCloseBlock.setVisibility(View.VISIBLE);
        RecordInfoBannerImage.setVisibility(View.VISIBLE);

        RecordInfoMainBlock.setAlpha(1.0f);
        RecordInfoView.setAlpha(0.6f);
        RecordInfoBannerImage.setAlpha(alpha);
        RecordInfoBannerBlock.setAlpha(alpha);
        RecordInfoCloseBlock.setAlpha(alpha);

    }

    /**
     * Same as closeInfoBox, for the record help box.
     */
    public void closeRecordInfoBox() {
        float alpha = 1.0f;
        RecordInfoMainBlock.setVisibility(View.INVISIBLE);
        RecordInfoView.setVisibility(View.INVISIBLE);
        RecordInfoBannerBlock.setVisibility(View.INVISIBLE);
        RecordInfoCloseBlock.setVisibility(View.INVISIBLE);
        RecordInfoBannerImage.setVisibility(View.INVISIBLE);
        RecordInfoView.setAlpha(alpha);
        RecordInfoMainBlock.setAlpha(alpha);
        RecordInfoBannerImage.setAlpha(alpha);
        RecordInfoBannerBlock.setAlpha(alpha);
        RecordInfoCloseBlock.setAlpha(alpha);

    }

    /**
     * Updates the seek bar about once a second until the music stops, pauses, or reaches its
     * duration; an interrupted sleep ends the thread. Example: a 180000 ms track runs until the
     * position reaches 180000 or isPlaying turns false.
     */
    @Override
    public void run() {
        int currentpos = mp_music.getCurrentPosition();
        int total = mp_music.getDuration();
        // The null test covers onDestroy, which sets mp_music to null.
        while (mp_music != null && mp_music.isPlaying() && currentpos < total) {
            try {
                Thread.sleep(1000);
                currentpos = mp_music.getCurrentPosition();
            } catch (Exception e) {
                return;
            }
            seekBar.setProgress(currentpos);
        }
    }

    /**
     * playTrack and endPlayMusic call this so that at most the playing track's icon is
     * highlighted.
     */
    public void resetTrackButton() {
        iplayer_song01.setImageResource(R.drawable.soundtrack);
        iplayer_song02.setImageResource(R.drawable.soundtrack);
        iplayer_song03.setImageResource(R.drawable.soundtrack);
        iplayer_song04.setImageResource(R.drawable.soundtrack);
        iplayer_song05.setImageResource(R.drawable.soundtrack);
    }


    /**
     * All players and the recorder are released when the screen is destroyed, and the fields are
     * set to null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recorder is non-null only between a started recording and its stop, so this ends a
        // take interrupted by leaving the screen.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (mp != null) {
            mp.release();
            mp = null;
        }

        if (mp_music != null) {
            mp_music.release();
            mp_music = null;
        }
    }
}
