/*
 * Robolectric tests drive RecorderListActivity against an in-memory media provider that keeps
 * every cursor it hands out, with a shadow of AudioSystem that records the forced media route.
 * Each test writes silent WAV files into a temporary folder and registers them as recordings. It
 * then builds the activity through an ActivityController and clicks rows and buttons, sends
 * broadcasts or steps the lifecycle. After each action the main looper is idled, so posted work
 * runs before the assertions, and playFor moves the looper's clock on so delayed messages come
 * due. setUp re-registers the provider and resets the kept cursors and the recorded route, because
 * both are static and would otherwise carry over between tests.
 */
package net.aldavia.soundrecorder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import media.MediaProvider;

import net.aldavia.soundrecorder.RecorderListActivity.RecorderListItemCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The shadows entry swaps ShadowForceUse in for AudioSystem.setForceUse in every test of this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderListActivityTest.ShadowForceUse.class)
public class RecorderListActivityTest {
    /** Records the forced media route, which Robolectric's AudioSystem drops. */
    @Implements(AudioSystem.class)
    public static class ShadowForceUse {
        /**
         * Static, because the shadowed method is static; setUp sets it to -1, so a test can tell
         * whether a media route was forced at all.
         */
        static int media;

        @Implementation
        protected static int setForceUse(int usage, int config) {
            // Only the media usage is recorded, so forcing another usage cannot overwrite the
            // value the tests check.
            if (usage == AudioSystem.FOR_MEDIA) {
                media = config;
            }
            // 0 is AudioSystem's success code.
            return 0;
        }
    }

    /** The media provider stand-in, keeping each cursor that it hands out. */
    public static class KeptCursors extends MediaProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; setUp clears it before
         * each test.
         */
        static final ArrayList<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // Every query is kept, including cursors the activity later closes, so
            // assertCursorsClosed can check all of them.
            cursors.add(cursor);
            return cursor;
        }
    }

    /**
     * Gives each test a fresh folder, so names such as a.wav never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to set the Bluetooth and wired-headset state before the activity starts.
     */
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private ActivityController<RecorderListActivity> controller;
    private RecorderListActivity activity;

    @Before
    public void setUp() {
        // This must come before record, which inserts through the content resolver under the
        // "media" authority.
        Robolectric.setupContentProvider(KeptCursors.class, "media");
        KeptCursors.cursors.clear();
        ShadowForceUse.media = -1;
    }

    /** Writes a silent WAV of the given length and adds it as a recording; returns its id. */
    private long record(String name, int seconds, long modifiedSeconds) throws Exception {
        File file = folder.newFile(name);
        // 1000 frames per second, 8-bit mono, so one byte per frame: for 65 seconds, 65000 bytes
        // and 65000 frames give addRecording 65000 * 1000 / 1000 = 65000 ms.
        AudioFormat format = new AudioFormat(1000, 8, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new AudioInputStream(
                new ByteArrayInputStream(new byte[1000 * seconds]), format, 1000L * seconds),
                AudioFileFormat.Type.WAVE, file);
        // setLastModified takes milliseconds; addRecording divides by 1000 again, and these
        // seconds decide the newest-first order.
        file.setLastModified(modifiedSeconds * 1000);
        return ContentUris.parseId(MediaProvider.addRecording(file));
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so the list rows are laid
        // out before any lookup.
        controller = Robolectric.buildActivity(RecorderListActivity.class).setup();
        activity = controller.get();
    }

    /** Starts with one recording of the given length, selected; returns its id. */
    private long startSelected(int seconds) throws Exception {
        long id = record("a.wav", seconds, 100);
        start();
        // The first click on a row only selects it; the tests click it again to start playback.
        click(0);
        return id;
    }

    private View row(int position) {
        // Child index equals adapter position only while the list is scrolled to the top, which
        // holds for the few rows used here.
        return activity.getListView().getChildAt(position);
    }

    private RecorderListItemCache cache(int position) {
        // The activity keeps a RecorderListItemCache as each row's tag.
        return (RecorderListItemCache) row(position).getTag();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.play_seekbar);
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so idling delivers the intent before the
        // caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int position) {
        ListView list = activity.getListView();
        // Calls the list's item-click listener with the row, position and id, as a tap would.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    private void clickButton(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View view) {
        // Compares the drawable resource a background was loaded from, not its pixels.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private boolean highlighted(View row) {
        return ((ColorDrawable) row.getBackground()).getColor()
                == activity.getColor(R.color.recorderListItem);
    }

    private void playFor(int millis) {
        // Advances the paused main looper's clock by millis and runs every message due by then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean wakeLockHeld() {
        // Reads the most recently created wake lock, which the tests take to be the player's.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private void assertControlsEnabled(boolean enabled) {
        assertEquals(enabled, activity.findViewById(R.id.recorder_share).isEnabled());
        assertEquals(enabled, activity.findViewById(R.id.recorder_delete).isEnabled());
        assertEquals(enabled, seekBar().isEnabled());
    }

    /** Asserts that each cursor handed out is closed, but the list's own while the screen lives. */
    private void assertCursorsClosed() {
        // Once the activity is destroyed its list cursor must be closed too, so null exempts
        // nothing.
        Cursor listed = activity.isDestroyed() ? null
                : ((CursorAdapter) activity.getListView().getAdapter()).getCursor();
        for (Cursor cursor : KeptCursors.cursors) {
            assertTrue(cursor.isClosed() || cursor == listed);
        }
    }

    private void assertLabels(String position, String remain) {
        assertEquals(position, text(R.id.currentPos));
        assertEquals(remain, text(R.id.remain));
    }

    @Test
    public void listsRecordingsNewestFirst() throws Exception {
        start();
        // An empty list must still close its cursor on destroy.
        controller.pause().stop().destroy();
        assertCursorsClosed();

        record("short.wav", 5, 1_700_000_000L);
        // By modified time long.wav (…500) is newest, then middle.wav (…300), then short.wav; 3725
        // s is 1 h 02 min 05 s.
        record("long.wav", 3725, 1_700_000_500L);
        record("middle.wav", 65, 1_700_000_300L);
        // A music row with only is_music set; recordings get is_music -1, and a count of 3 shows
        // this row is left out.
        ContentValues music = new ContentValues();
        music.put("is_music", 1);
        context.getContentResolver().insert(Audio.Media.EXTERNAL_CONTENT_URI, music);
        start();

        assertEquals(3, activity.getListView().getAdapter().getCount());
        assertEquals("1 h 02 min 05 s", text(row(0), R.id.recorder_file_length));
        assertEquals("1 min 05 s", text(row(1), R.id.recorder_file_length));
        assertEquals("5 s", text(row(2), R.id.recorder_file_length));
        // long.wav's modified seconds times 1000; the expected strings come from the context's own
        // formats, so the test does not depend on locale.
        Date date = new Date(1_700_000_500_000L);
        assertEquals(DateFormat.getTimeFormat(activity).format(date),
                text(row(0), R.id.time));
        assertEquals(DateFormat.getDateFormat(activity).format(date),
                text(row(0), R.id.date));
        controller.pause().stop().destroy();
        assertCursorsClosed();
    }

    @Test
    public void selectsRowAndPreparesPlayerThenMovesToAnotherRow() throws Exception {
        record("a.wav", 5, 200);
        record("b.wav", 65, 100);
        start();
        // With nothing selected, share, delete and the seek bar start disabled.
        assertControlsEnabled(false);

        click(0);
        View first = row(0);
        RecorderListItemCache cache = cache(0);
        assertTrue(highlighted(first));
        assertEquals(View.VISIBLE, cache.playButton.getVisibility());
        assertEquals(R.drawable.recorder_play_bg, background(cache.playButton));
        assertEquals(Color.WHITE, cache.timeView.getCurrentTextColor());
        // The seek bar counts milliseconds: 5 s gives 5000, and the remaining time starts at
        // "-0:05".
        assertEquals(5000, seekBar().getMax());
        assertLabels("0:00", "-0:05");
        assertControlsEnabled(true);

        click(1);
        // Moving the selection returns the old row to white, hides its play button and gives its
        // time the shadow colour.
        assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(View.INVISIBLE, cache.playButton.getVisibility());
        assertEquals(activity.getColor(R.color.textColorIconOverlayShadow),
                cache.timeView.getCurrentTextColor());
        assertTrue(highlighted(row(1)));
        assertEquals(65000, seekBar().getMax());
        assertLabels("0:00", "-1:05");
        assertCursorsClosed();
    }

    @Test
    public void playsPausesResumesAndCompletes() throws Exception {
        startSelected(5);
        RecorderListItemCache cache = cache(0);

        // A second click on the selected row starts playback and takes the wake lock.
        click(0);
        assertEquals(R.drawable.recorder_pause_bg, background(cache.playButton));
        assertTrue(wakeLockHeld());
        playFor(1700);
        // Labels truncate to whole seconds: 1700 ms shows "0:01", and 5000 - 1700 = 3300 ms shows
        // "-0:03".
        assertLabels("0:01", "-0:03");
        int progress = seekBar().getProgress();
        // Accepts anything from 1500 to 1700, since the bar need not be updated at the exact
        // moment.
        assertTrue(progress >= 1500 && progress <= 1700);

        click(0);
        assertEquals(R.drawable.recorder_play_bg, background(cache.playButton));
        assertFalse(wakeLockHeld());
        playFor(1000);
        // While paused the clock moves on but the labels stay put.
        assertLabels("0:01", "-0:03");

        click(0);
        assertEquals(R.drawable.recorder_pause_bg, background(cache.playButton));
        playFor(1100);
        // Resumed at 1.7 s, plus 1.1 s gives 2.8 s: "0:02" and "-0:02".
        assertLabels("0:02", "-0:02");

        // 4000 ms more passes the 5 s end; completion rewinds to zero, shows play and releases the
        // wake lock.
        playFor(4000);
        assertLabels("0:00", "-0:05");
        assertEquals(0, seekBar().getProgress());
        assertEquals(R.drawable.recorder_play_bg, background(cache.playButton));
        assertFalse(wakeLockHeld());
        click(0);
        assertEquals(R.drawable.recorder_pause_bg, background(cache.playButton));
    }

    @Test
    public void seeksWhereTheUserDragsAndRewindsAtTheEnd() throws Exception {
        startSelected(65);
        SeekBar seekBar = seekBar();
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();

        // fromUser true imitates a drag: 20000 ms shows "0:20", and 65 - 20 = 45 s remain.
        listener.onProgressChanged(seekBar, 20000, true);
        assertLabels("0:20", "-0:45");
        click(0);
        playFor(1700);
        // 20 s plus 1.7 s is 21.7 s: "0:21"; the remaining 43.3 s shows "-0:43".
        assertLabels("0:21", "-0:43");

        // Dragging to the end (65000 = max) rewinds to the start.
        listener.onProgressChanged(seekBar, 65000, true);
        assertLabels("0:00", "-1:05");
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void routesMediaToSpeakerHeadsetOrHeadphones() {
        start();
        View left = activity.findViewById(R.id.appnav_bar_leftButton);

        // The left navigation button toggles the speaker; turning it on forces the speaker and
        // marks the button selected.
        clickButton(R.id.appnav_bar_leftButton);
        assertEquals(AudioSystem.FORCE_SPEAKER, ShadowForceUse.media);
        assertEquals(R.drawable.appnav_button_selected_bg, background(left));

        // Plugging in a headset while the speaker is chosen keeps the speaker.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(AudioSystem.FORCE_SPEAKER, ShadowForceUse.media);

        // Turning the speaker off with a headset plugged in routes to the wired accessory.
        clickButton(R.id.appnav_bar_leftButton);
        assertEquals(AudioSystem.FORCE_WIRED_ACCESSORY, ShadowForceUse.media);
        assertEquals(R.drawable.appnav_button_defbg, background(left));

        // After unplugging, the route asserted is headphones.
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(AudioSystem.FORCE_HEADPHONES, ShadowForceUse.media);

        // Stopping clears the forced route, restarting applies the last one again, and destroying
        // clears it for good.
        controller.pause().stop();
        assertEquals(AudioSystem.FORCE_NONE, ShadowForceUse.media);
        controller.restart().resume();
        assertEquals(AudioSystem.FORCE_HEADPHONES, ShadowForceUse.media);
        controller.pause().stop().destroy();
        assertEquals(AudioSystem.FORCE_NONE, ShadowForceUse.media);
    }

    @Test
    public void bluetoothAtStartRoutesToTheWiredAccessoryOrHeadphones() {
        // Set before start, so the activity finds A2DP and a wired headset on when it first sets
        // the route.
        audio.setBluetoothA2dpOn(true);
        audio.setWiredHeadsetOn(true);
        start();
        assertEquals(AudioSystem.FORCE_WIRED_ACCESSORY, ShadowForceUse.media);

        controller.pause().stop();
        // Changed while stopped, so only the resume can pick it up.
        audio.setWiredHeadsetOn(false);
        controller.restart().resume();
        assertEquals(AudioSystem.FORCE_HEADPHONES, ShadowForceUse.media);
    }

    @Test
    public void handsTheChosenRecordingBackAndStopsPlayback() throws Exception {
        long id = startSelected(5);
        click(0);

        // The right button returns the chosen recording's content URI with RESULT_OK and finishes;
        // the labels still reading "0:00" a second later show that playback stopped.
        clickButton(R.id.appnav_bar_rightButton);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, id),
                shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
        playFor(1000);
        assertLabels("0:00", "-0:05");
    }

    @Test
    public void sharesTheRecordingAndPausesPlayback() throws Exception {
        long id = startSelected(5);
        click(0);

        // Sharing opens a chooser around ACTION_SEND_MULTIPLE with a single stream, and pauses
        // playback.
        clickButton(R.id.recorder_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_recorder_to),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/x-wav", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertEquals(ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, id),
                streams.get(0));
        assertEquals(R.drawable.recorder_play_bg, background(cache(0).playButton));
        assertFalse(wakeLockHeld());
    }

    @Test
    public void deletesTheRecordingAfterConfirmation() throws Exception {
        record("a.wav", 5, 200);
        // a.wav (modified 200) sorts above b.wav (100), so click(0) selects a.wav and b.wav is
        // kept.
        long kept = record("b.wav", 65, 100);
        start();
        click(0);

        clickButton(R.id.recorder_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RecorderDialog);
        assertTrue(dialog.isShowing());
        ArrayList<View> items = new ArrayList<>();
        // The delete button is found by its label, as RecorderDialog adds buttons without ids.
        dialog.getWindow().getDecorView().findViewsWithText(items,
                activity.getString(R.string.dialog_delete_recorder), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, items.size());
        assertEquals(R.drawable.recorder_dialog_btn_red, background(items.get(0)));

        // Confirming dismisses the dialog, removes a.wav's file and row, and leaves nothing
        // selected.
        items.get(0).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(new File(folder.getRoot(), "a.wav").exists());
        try (Cursor cursor = context.getContentResolver().query(Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // A null projection returns the table's columns in creation order, so column 0 is _id.
            assertEquals(kept, cursor.getLong(0));
        }
        assertEquals(1, activity.getListView().getAdapter().getCount());
        assertEquals(kept, activity.getListView().getAdapter().getItemId(0));
        assertControlsEnabled(false);
        assertLabels("0:00", "-0:00");
    }

    @Test
    public void pausesForACallAndWhenLeft() throws Exception {
        startSelected(5);
        click(0);
        RecorderListItemCache cache = cache(0);

        // A ringing call pauses playback; a second later the labels have not moved.
        shadowOf(context.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.drawable.recorder_play_bg, background(cache.playButton));
        playFor(1000);
        assertLabels("0:00", "-0:05");

        click(0);
        // Pausing the activity pauses playback and releases the wake lock; after resuming, a click
        // plays again.
        controller.pause();
        assertEquals(R.drawable.recorder_play_bg, background(cache.playButton));
        assertFalse(wakeLockHeld());
        controller.resume();
        shadowOf(getMainLooper()).idle();
        click(0);
        assertEquals(R.drawable.recorder_pause_bg, background(cache.playButton));
        controller.pause().stop().destroy();
        // After destroy the activity listens for no phone events.
        assertEquals(PhoneStateListener.LISTEN_NONE,
                shadowOf(context.getSystemService(TelephonyManager.class)).getEventFlags());
    }

    @Test
    public void followsStorageEjectAndMount() throws Exception {
        startSelected(5);

        // Ejecting storage clears the selection, disables the controls and zeroes the labels.
        broadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        assertControlsEnabled(false);
        assertLabels("0:00", "-0:00");

        Object adapter = activity.getListView().getAdapter();
        controller.pause();
        // Mounted while paused, so the resume must put a new adapter in place and close the old
        // cursors.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        controller.resume();
        assertNotSame(adapter, activity.getListView().getAdapter());
        assertCursorsClosed();
        clickButton(R.id.appnav_bar_rightButton);
        // The earlier selection is gone, so the right button cancels.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void formatsTimeOfDayIn12And24HourMode() {
        start();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        // In 12-hour mode 13:07 becomes "pm 1:07", 12:30 stays 12 and is pm, and 00:05 becomes 12
        // am; the part before the space is dropped.
        assertEquals("pm 1:07", activity.getTime("d 13:07"));
        assertEquals("pm 12:30", activity.getTime("d 12:30"));
        assertEquals("am 12:05", activity.getTime("d 00:05"));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // 24-hour mode keeps the clock time as given.
        assertEquals("13:07", activity.getTime("d 13:07"));
    }

    @Test
    public void makeTimeStringUsesFormatsByLength() {
        // Long form: under 60 s only seconds, under 3600 s minutes and seconds, then hours too.
        assertEquals("59 s", RecorderListActivity.makeTimeString(context, 59, true));
        assertEquals("1 min 00 s", RecorderListActivity.makeTimeString(context, 60, true));
        assertEquals("59 min 59 s", RecorderListActivity.makeTimeString(context, 3599, true));
        assertEquals("1 h 00 min 00 s", RecorderListActivity.makeTimeString(context, 3600, true));
        // Short form uses colons: 3725 s is 1:02:05.
        assertEquals("59:59", RecorderListActivity.makeTimeString(context, 3599, false));
        assertEquals("1:02:05", RecorderListActivity.makeTimeString(context, 3725, false));
    }

    @Test
    public void withNothingSelectedShareAndDeleteDoNothingAndTheResultIsCanceled()
            throws Exception {
        record("a.wav", 5, 100);
        start();
        clickButton(R.id.recorder_share);
        clickButton(R.id.recorder_delete);
        // With nothing selected, share starts no activity and delete shows no dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, activity.getListView().getAdapter().getCount());

        clickButton(R.id.appnav_bar_rightButton);
        // Leaving without a selection gives RESULT_CANCELED and still finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
