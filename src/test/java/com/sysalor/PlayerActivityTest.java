/*
 * Robolectric tests that launch the app through its package's launch intent and drive the player
 * screen with clicks, touch events and permission results, then check icons, titles, visibility
 * and the state of the media players. Before each test, registerMedia gives a duration to every
 * raw sound, music track and recording slot, and records each MediaPlayer the app creates in
 * creation order. start() must run before any helper that reads the activity. Media time moves
 * only through pass(), which idles the main looper, while awaitProgress waits in real time for the
 * activity's own update thread. DeviceRecorder replaces the recorder shadow in one test so that
 * takes fail.
 */
package com.sysalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Each job of the screen, started the way the launcher starts it. Robolectric's MediaPlayer is the
 * media engine: it plays the data sources registered here, on the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Every music track is registered with this duration, so pass(TRACK_MS + 1000) always runs
     * past the end of a track, and the seek bar's maximum is expected to equal it.
     */
    private static final int TRACK_MS = 20000;
    /**
     * Expected title text, indexed by track number minus one: tapping iplayer_song03 expects
     * TITLES[2].
     */
    private static final String[] TITLES = {"01咕嚕咕嚕", "02好奇", "03我是你的小天使", "04一個人的聖誕節", "05抓抓"};

    /**
     * The slot files and the raw data sources are both built from this application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The two recording slots live in the external cache directory; creating a slot file before
     * start() makes the screen show that slot as full.
     */
    private final File slot1 = new File(context.getExternalCacheDir(), "audiorecord1.3gp");
    private final File slot2 = new File(context.getExternalCacheDir(), "audiorecord2.3gp");
    /** The activity's players in the order it makes them: the sound player, then the music player. */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so that leave() and the lifecycle tests can drive the same activity after setup.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * ShadowMediaPlayer can only prepare data sources it has media info for. Each MediaInfo gives
     * the duration and a preparation delay of 0, so preparing completes at once.
     */
    @Before
    public void registerMedia() {
        // With n running from 1 to 9, the names are s01 to s09 for sounds and app01 to app05 for
        // tracks, since the loop never reaches two digits.
        for (int n = 1; n <= 9; n++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, raw("s0" + n)), new MediaInfo(1000, 0));
            if (n <= 5) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, raw("app0" + n)), new MediaInfo(TRACK_MS, 0));
        }
        for (File f : new File[] {slot1, slot2}) {
            // Slots are registered by absolute path rather than by resource URI, matching how a
            // recording is expected to be set as a data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new MediaInfo(1000, 0));
        }
        // The listener fires for each new MediaPlayer, so soundPlayer() and musicPlayer() depend
        // on the activity creating exactly these two players in that order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void leave() {
        // Tests that already destroyed the activity are skipped. The controller is null only when
        // a test failed before start() was reached.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Starts the app as the launcher does: the launch intent of the package, resolved and started. */
    private void start() throws Exception {
        // The activity class comes from the manifest's launcher entry rather than being named
        // here, so startsFromTheLauncher also checks which screen the launcher opens.
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        String name = pm.resolveActivity(launch, 0).activityInfo.name;
        // setup() moves the activity through create, start, resume and visible, so views and
        // players exist on return.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup();
        activity = controller.get();
    }

    private static Uri raw(String name) {
        // Both the registered media and the data sources the tests assert are built from this URI
        // form.
        return Uri.parse("android.resource://com.sysalor/raw/" + name);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        // performClick returns true only when a click listener is attached, so a view with no
        // click handler fails the test here.
        assertTrue(view(id).performClick());
    }

    private void touch(int id, int action) {
        // A single event at (1, 1) with no move events, so a DOWN followed later by an UP is a
        // press and release in place.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    private int icon(int id) {
        // Reads the resource id the current drawable was created from. This works only when the
        // image was set from a resource id.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private String title() {
        return ((TextView) view(R.id.txtSongTitle)).getText().toString();
    }

    private MediaPlayer soundPlayer() {
        return players.get(0);
    }

    private MediaPlayer musicPlayer() {
        return players.get(1);
    }

    private void answerPermission(int result) {
        // Delivers the result directly with request code 200 and a single RECORD_AUDIO entry, in
        // place of the system dialog's answer.
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {result});
    }

    /** Moves the main looper's clock, which drives the players. */
    private static void pass(int ms) {
        // Runs the tasks due within ms on the main looper. A player's progress and its completion
        // callback advance only through this.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The seek bar is moved by the activity's own thread, which wakes once a real second. */
    private void awaitProgress(int expected) throws InterruptedException {
        SeekBar bar = view(R.id.seekBar);
        // Polls up to 40 times at 100 ms, about four real seconds, which covers several one-second
        // wakes. The final assert reports the last value seen on a timeout.
        for (int i = 0; i < 40 && bar.getProgress() != expected; i++) Thread.sleep(100);
        assertEquals(expected, bar.getProgress());
    }

    /**
     * Robolectric's recorder, failing as a device's does: prepare() when the output file can't be
     * opened, start() when not prepared, and stop() when a take was too short to capture any data.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * This is static and outlives a single test, so the test that sets it must reset it to
         * false afterwards.
         */
        static boolean cannotOpenTheFile;

        @Implementation
        @Override
        protected void prepare() {
            // The failure happens before super.prepare(), so the recorder stays unprepared and a
            // later start() reaches the IllegalStateException below. The RuntimeException type
            // witness lets a checked FileNotFoundException escape a method that declares none.
            if (cannotOpenTheFile) PlayerActivityTest.<RuntimeException>raise(new FileNotFoundException("EACCES"));
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            // Only a successfully prepared recorder may start.
            if (getState() != STATE_PREPARED) throw new IllegalStateException();
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // stop() fails on every call, so every take made under this shadow ends as a capture
            // with no data.
            throw new RuntimeException("stop failed.");
        }
    }

    /** Throws a checked exception that the shadowed method doesn't declare, as the real one does. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E {
        // The cast is unchecked and erased at run time, so the exception passed in is thrown
        // unchanged.
        throw (E) e;
    }

    @Test
    public void startsFromTheLauncher() throws Exception {
        // Created before start() so that the screen opens with slot 1 full and slot 2 empty.
        assertTrue(slot1.createNewFile());
        start();

        assertTrue(activity instanceof PlayerActivity);
        // Exactly one permission, RECORD_AUDIO, is requested on launch.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        for (int id : new int[] {R.id.InfoView, R.id.InfoBannerBlock, R.id.InfoCloseBlock,
                R.id.RecordInfoView, R.id.RecordInfoBannerBlock, R.id.RecordInfoCloseBlock}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        assertEquals(R.drawable.rec_voice_full_none, icon(R.id.imgFuncBtn10));
        assertEquals(R.drawable.rec_voice_empty_none, icon(R.id.imgFuncBtn12));
    }

    @Test
    public void grantKeepsTheScreenAndDenialClosesIt() throws Exception {
        start();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertFalse(activity.isFinishing());
        // Only a denial finishes the activity; the earlier grant leaves it running.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoBoxOpensSwallowsTouchesAndCloses() throws Exception {
        start();
        tap(R.id.InfoButton);
        assertEquals(View.VISIBLE, view(R.id.InfoView).getVisibility());
        assertEquals(0.6f, view(R.id.InfoView).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, view(R.id.InfoBannerBlock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.InfoCloseBlock).getVisibility());
        // A true return means the info view consumes the touch, so touches do not reach the
        // controls beneath it.
        assertTrue(view(R.id.InfoView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        tap(R.id.InfoCloseBlock);
        assertEquals(View.INVISIBLE, view(R.id.InfoView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.InfoBannerBlock).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.InfoCloseBlock).getVisibility());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        start();
        tap(R.id.iplayer_song03);

        assertEquals(R.drawable.soundtrack_c, icon(R.id.iplayer_song03));
        // song01 stands for the other track buttons, which keep their plain icon.
        assertEquals(R.drawable.soundtrack, icon(R.id.iplayer_song01));
        assertEquals(TITLES[2], title());
        assertEquals(R.drawable.player_pause, icon(R.id.player_play));
        assertEquals(TRACK_MS, ((SeekBar) view(R.id.seekBar)).getMax());
        assertTrue(musicPlayer().isPlaying());
        // The player must hold the same data source that registerMedia registered for track 3.
        assertEquals(DataSource.toDataSource(context, raw("app03")), shadowOf(musicPlayer()).getDataSource());
    }

    @Test
    public void playButtonStartsPausesAndResumes() throws Exception {
        start();
        // No track has been chosen, so play starts the first track.
        tap(R.id.player_play);
        assertEquals(TITLES[0], title());
        assertTrue(musicPlayer().isPlaying());

        tap(R.id.player_play);
        assertFalse(musicPlayer().isPlaying());
        assertEquals(R.drawable.player_play, icon(R.id.player_play));

        tap(R.id.player_play);
        assertTrue(musicPlayer().isPlaying());
        assertEquals(R.drawable.player_pause, icon(R.id.player_play));
    }

    @Test
    public void nextAndPreviousWaitForATrackThenWrap() throws Exception {
        start();
        // Before any track is chosen, next and previous change nothing and start no playback.
        tap(R.id.player_next);
        tap(R.id.player_prev);
        assertEquals("", title());
        assertFalse(musicPlayer().isPlaying());

        tap(R.id.iplayer_song05);
        // From track 5, next wraps to track 1, and previous from track 1 wraps back to track 5.
        tap(R.id.player_next);
        assertEquals(TITLES[0], title());
        assertEquals(R.drawable.soundtrack_c, icon(R.id.iplayer_song01));
        tap(R.id.player_prev);
        assertEquals(TITLES[4], title());
        assertTrue(musicPlayer().isPlaying());
    }

    @Test
    public void repeatAndRandomExcludeEachOther() throws Exception {
        start();
        tap(R.id.player_repeat);
        assertEquals(R.drawable.player_repeat_c, icon(R.id.player_repeat));
        // Choosing random clears repeat. Tapping random again turns it off without restoring
        // repeat.
        tap(R.id.player_random);
        assertEquals(R.drawable.player_random_c, icon(R.id.player_random));
        assertEquals(R.drawable.player_repeat, icon(R.id.player_repeat));
        tap(R.id.player_random);
        assertEquals(R.drawable.player_random, icon(R.id.player_random));
        assertEquals(R.drawable.player_repeat, icon(R.id.player_repeat));
    }

    @Test
    public void aTrackEndClearsTheScreenOrRepeatsOrPicksAtRandom() throws Exception {
        start();
        tap(R.id.iplayer_song02);
        // One second past the track's end, so the completion callback has fired.
        pass(TRACK_MS + 1000);
        assertEquals("", title());
        assertEquals(R.drawable.soundtrack, icon(R.id.iplayer_song02));
        assertEquals(R.drawable.player_play, icon(R.id.player_play));
        assertFalse(musicPlayer().isPlaying());

        tap(R.id.player_repeat);
        // With repeat on, the finished track starts again instead of clearing the screen.
        tap(R.id.iplayer_song02);
        pass(TRACK_MS + 1000);
        assertEquals(TITLES[1], title());
        assertEquals(R.drawable.soundtrack_c, icon(R.id.iplayer_song02));
        assertTrue(musicPlayer().isPlaying());

        // Random replaces repeat, so after the end any one of the five titles may be playing.
        tap(R.id.player_random);
        pass(TRACK_MS + 1000);
        assertTrue(Arrays.asList(TITLES).contains(title()));
        assertTrue(musicPlayer().isPlaying());
    }

    @Test
    public void seekBarFollowsTheTrackAndADragSeeksIt() throws Exception {
        start();
        tap(R.id.iplayer_song02);
        // 3000 ms of looper time moves the player to 3000, and the update thread copies that
        // position to the bar.
        pass(3000);
        awaitProgress(3000);

        SeekBar bar = view(R.id.seekBar);
        // A press and release at half the bar's width sets the progress near the middle of its 0
        // to TRACK_MS range, well beyond 5000.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        assertTrue(bar.getProgress() > 5000);
        // Lets work already due on the main looper run before the player's position is compared
        // with the bar.
        pass(0);
        assertEquals(bar.getProgress(), musicPlayer().getCurrentPosition());
    }

    @Test
    public void seekBarMovesAgainAfterPauseAndResume() throws Exception {
        start();
        tap(R.id.iplayer_song02);
        pass(3000);
        awaitProgress(3000);
        tap(R.id.player_play);
        // Real time, not looper time, because the update thread sleeps on the wall clock.
        Thread.sleep(1500); // the update thread wakes, sees the pause and ends
        tap(R.id.player_play);
        // The track was at 3000 when paused, so 5000 more ms of play gives 8000. The bar reaching
        // it shows that tracking restarts after a resume.
        pass(5000);
        awaitProgress(8000);
    }

    @Test
    public void holdingASoundButtonLoopsItsSoundUntilRelease() throws Exception {
        start();
        // Function button 3 maps to sound s03, which loops while held.
        touch(R.id.imgFuncBtn3, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.func_btn3_c, icon(R.id.imgFuncBtn3));
        assertTrue(soundPlayer().isPlaying());
        assertTrue(soundPlayer().isLooping());
        assertEquals(DataSource.toDataSource(context, raw("s03")), shadowOf(soundPlayer()).getDataSource());

        touch(R.id.imgFuncBtn3, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.func_btn3, icon(R.id.imgFuncBtn3));
        assertFalse(soundPlayer().isPlaying());
    }

    @Test
    public void choosingOneRecordingSlotDeselectsTheOther() throws Exception {
        start();
        // No slot files exist, so both slots start empty and a press only selects one.
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.rec_voice_empty_use, icon(R.id.imgFuncBtn10));
        assertEquals(R.drawable.rec_voice_empty_none, icon(R.id.imgFuncBtn12));
        touch(R.id.imgFuncBtn12, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.rec_voice_empty_none, icon(R.id.imgFuncBtn10));
        assertEquals(R.drawable.rec_voice_empty_use, icon(R.id.imgFuncBtn12));
    }

    @Test
    public void holdingRecordStopsTheMusicAndRecordsIntoTheChosenSlot() throws Exception {
        assertTrue(slot2.createNewFile());
        start();
        tap(R.id.player_repeat);
        tap(R.id.iplayer_song01);
        // Slot 2 is full, so a second press would play it. A single press and release only selects
        // it.
        touch(R.id.imgFuncBtn12, MotionEvent.ACTION_DOWN);
        touch(R.id.imgFuncBtn12, MotionEvent.ACTION_UP);

        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.rec_rec_press, icon(R.id.imgFuncBtn11));
        assertEquals("", title());
        assertFalse(musicPlayer().isPlaying());
        assertEquals(R.drawable.player_repeat, icon(R.id.player_repeat));
        // The existing recording in slot 2 is deleted when recording begins.
        assertFalse(slot2.exists()); // the new take replaces the old one
        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_UP);
        assertEquals(R.drawable.rec_rec_none, icon(R.id.imgFuncBtn11));
        // After release, the slot shows a full icon.
        assertEquals(R.drawable.rec_voice_full_none, icon(R.id.imgFuncBtn12));
        assertEquals(View.INVISIBLE, view(R.id.RecordInfoView).getVisibility());
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aTakeThatFailsLeavesTheSlotEmpty() throws Exception {
        start();
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_DOWN);
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_UP);

        // prepare() fails here, and the slot must remain empty and still selected.
        DeviceRecorder.cannotOpenTheFile = true;
        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_DOWN);
        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_UP);
        DeviceRecorder.cannotOpenTheFile = false;
        assertEquals(R.drawable.rec_voice_empty_use, icon(R.id.imgFuncBtn10));

        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_DOWN);
        // Stands in for the file the recorder opened. Because stop() throws, the release must
        // delete that partial file.
        assertTrue(slot1.createNewFile()); // the recorder has opened its output file
        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_UP);
        assertFalse(slot1.exists());
        assertEquals(R.drawable.rec_voice_empty_use, icon(R.id.imgFuncBtn10));
    }

    @Test
    public void recordWithNoSlotOpensTheHelpBoxInstead() throws Exception {
        start();
        // No slot has been selected, so pressing record opens the recording help box.
        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_DOWN);
        touch(R.id.imgFuncBtn11, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, view(R.id.RecordInfoView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.RecordInfoBannerBlock).getVisibility());
        assertEquals(R.drawable.rec_voice_empty_none, icon(R.id.imgFuncBtn10));
        assertEquals(R.drawable.rec_voice_empty_none, icon(R.id.imgFuncBtn12));

        tap(R.id.RecordInfoCloseBlock);
        assertEquals(View.INVISIBLE, view(R.id.RecordInfoView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.RecordInfoBannerBlock).getVisibility());
    }

    @Test
    public void secondPressOnAFullSlotPlaysItsRecordingUntilRelease() throws Exception {
        assertTrue(slot1.createNewFile());
        start();
        // The first press on a full slot selects it and plays nothing.
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.rec_voice_full_use, icon(R.id.imgFuncBtn10));
        assertFalse(soundPlayer().isPlaying());
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_UP);

        // The second press plays the slot's file, looping, from its absolute path until release.
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_DOWN);
        assertTrue(soundPlayer().isPlaying());
        assertTrue(soundPlayer().isLooping());
        assertEquals(DataSource.toDataSource(slot1.getAbsolutePath()), shadowOf(soundPlayer()).getDataSource());
        touch(R.id.imgFuncBtn10, MotionEvent.ACTION_UP);
        assertFalse(soundPlayer().isPlaying());
    }

    @Test
    public void leavingTheScreenReleasesThePlayers() throws Exception {
        start();
        tap(R.id.iplayer_song01);
        // END is the shadow's state after release(), so both players must be released by the time
        // the activity is destroyed.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(musicPlayer()).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(soundPlayer()).getState());
    }

    @Test
    public void controlsStillWorkWhenTheScreenComesBack() throws Exception {
        start();
        // A full round trip back to resumed; the track buttons must still start playback
        // afterwards.
        controller.pause().stop().restart().start().resume();
        tap(R.id.iplayer_song01);
        assertEquals(TITLES[0], title());
        assertTrue(musicPlayer().isPlaying());
    }
}
