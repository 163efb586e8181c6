/*
 * Lists audio recordings from the external media store, newest first, and lets the user select,
 * play, pause, seek, share or delete one, or return its content URI to the caller. Each list row
 * carries a RecorderListItemCache tag. Its state field, together with mCurrentItemView, mCurrentId
 * and mCurrentItemState, tracks the one selected row: clicks step that row through not selected,
 * selected, playing and paused, and getView redraws rows from these shared fields after scrolling
 * or invalidation. One MediaPlayer is prepared asynchronously for the selected file, and a Handler
 * re-posts itself every 500 ms to move the seek bar while it plays. Media output is forced to
 * speaker, wired headset or headphones through AudioSystem, and receivers for headset plugs,
 * storage eject or mount and call state pause or reset playback.
 */
package net.aldavia.soundrecorder;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * Acts as its own click, completion, error and prepared listener, so every button and MediaPlayer
 * callback lands in methods of this one class and works on its shared fields.
 */
public class RecorderListActivity extends ListActivity implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "RecorderListActivity";
    private static final boolean DBG = false;
    private TextView mRemainView;
    private TextView mCurrentPosView;
    /**
     * Created in onCreate, released and set to null in onDestroy and by the right button, and
     * replaced in onError; callers check it for null before use.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * The only message code the seek bar handler reacts to; updateSeekBar drops any pending copy
     * before posting a new one.
     */
    private static final int UPDATE_SEEKBAR = 10;
    /**
     * Column order is relied on: bindView and getView read by index, 0 for the id, 1 title, 3 file
     * path, 4 duration in milliseconds, 5 modification time in seconds and 6 MIME type.
     */
    static final String[] RECORDER_AUDIO_PROJECTION = new String[] {
        Audio.Media._ID,
        Audio.Media.TITLE,
        Audio.Media.DATE_ADDED,
        Audio.Media.DATA,
        Audio.Media.DURATION,
        Audio.Media.DATE_MODIFIED,
        Audio.Media.MIME_TYPE
    };

    /**
     * Fetched lazily in bindData or deleteRecorder; onListItemClick skips its query while this is
     * still null.
     */
    private ContentResolver mResolver;
    /**
     * The row view last clicked, whose tag updateCurrentView recolors; set to null after a delete
     * or a storage mount.
     */
    private View mCurrentItemView;
    private SeekBar mSeekBar;
    /**
     * Position and id of the selected row, both -1 when none; getView matches rows by mCurrentId
     * and only falls back to the position when its cursor is null.
     */
    private int mSelectPosition = -1;
    private long mCurrentId = -1;
    /**
     * Mirrors the selected row's state so getView can restore the play or pause icon when a
     * recycled view is rebound for that row.
     */
    private int mCurrentItemState = NOT_SELECT;
    /**
     * Row states; a click on the current row moves SELECTED to PLAYING, PLAYING to PAUSE and PAUSE
     * back to PLAYING, while a click on any other row starts from NOT_SELECT.
     */
    private static final int NOT_SELECT = 0;
    private static final int SELECTED = 1;
    private static final int PLAYING = 2;
    private static final int PAUSE = 3;
    //Audio route
    private static final int ROUTE_HEADPHONES = 1;
    private static final int ROUTE_HEADSET = 2;
    /**
     * ROUTE_NONE means no route has been forced yet; onPrepared then picks headset or headphones
     * through enableSpeaker(false).
     */
    private static final int ROUTE_NONE = 0;
    private static final int ROUTE_SPEAKER = 3;
    private AudioManager mAudioManager;
    private int mAudioRoute = ROUTE_NONE;
    /**
     * Read in onResume and updated by the headset receiver; enableSpeaker uses it to choose
     * between wired-accessory and headphones routing.
     */
    private boolean mHasHeadset = false;
    /**
     * Set in onPause so the next onResume only redraws rows instead of requerying; cleared by
     * onResume, onDestroy and a storage mount.
     */
    private boolean mActivityPause = false;
    private Button mRightButton;
    private Button mLeftButton;
    private Button mShareButton;
    private Button mDeleteButton;
    private BroadcastReceiver mHeadsetReceiver;
    private BroadcastReceiver mSDCardMountEventReceiver = null;
    /**
     * Dim-screen lock held while a recording plays, taken in updateCurrentView(PLAYING) and
     * released on select, pause, completion and onPause.
     */
    PowerManager.WakeLock mWakeLock = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorder_list);
        // A single player serves every row; onListItemClick resets and reloads it for each newly
        // selected recording.
        mMediaPlayer = new MediaPlayer();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mLeftButton = (Button) findViewById(R.id.appnav_bar_leftButton);
        mRightButton = (Button) findViewById(R.id.appnav_bar_rightButton);
        mShareButton = (Button) findViewById(R.id.recorder_share);
        mDeleteButton = (Button) findViewById(R.id.recorder_delete);

        mCurrentPosView = (TextView) findViewById(R.id.currentPos);
        mRemainView = (TextView) findViewById(R.id.remain);
        mSeekBar = (SeekBar) findViewById(R.id.play_seekbar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled; progress set by the handler or onPrepared arrives
                // with fromUser false and is ignored here.
                if (fromUser && (mMediaPlayer != null)) {
                    // The max is the duration in milliseconds set in onPrepared, so progress is a
                    // playback position in milliseconds.
                    long duration = seekBar.getMax();
                    // Dragging all the way to the end resets the display to the start instead of
                    // seeking: for a 90000 ms clip, progress 90000 shows the start label and 90
                    // seconds remaining, then snaps the bar back to 0.
                    if (progress == duration) {
                        if (mCurrentPosView != null) {
                            mCurrentPosView.setText(R.string.currentpos);
                        }
                        if (mRemainView != null) {
                            String remainTimeStr = RecorderListActivity.makeTimeString(
                                    RecorderListActivity.this,
                                    mMediaPlayer.getDuration() / 1000, false);
                            mRemainView.setText("-" + remainTimeStr);
                        }
                        mSeekBar.setProgress(0);
                    } else {
                        // Otherwise it seeks and shows elapsed and remaining whole seconds;
                        // progress 30500 of 90000 shows 30 elapsed and 59 remaining, because 59500
                        // / 1000 truncates to 59.
                        mMediaPlayer.seekTo(progress);
                        long totalDuration = mMediaPlayer.getDuration();
                        if (mCurrentPosView != null) {
                            String currentTimeStr = RecorderListActivity.makeTimeString(
                                    RecorderListActivity.this,
                                    progress / 1000, false);
                            mCurrentPosView.setText(currentTimeStr);
                        }
                        if (mRemainView != null) {
                            String remainStr = RecorderListActivity.makeTimeString(
                                    RecorderListActivity.this,
                                    (totalDuration - progress) / 1000, false);
                            mRemainView.setText("-" + remainStr);
                        }
                    }
                }
            }
        });

        mRightButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        // Share, delete and the seek bar stay disabled until a row is selected.
        setShareAndDelEnabled(false);

        // Registered here and unregistered only in onDestroy, so storage events are seen while the
        // activity is paused or stopped.
        registerExternalStorageListener();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Created once; updateCurrentView acquires it when playback starts.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "RecorderList");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume because a headset may have been plugged or unplugged while the
        // headset receiver was unregistered after onStop.
        mHasHeadset = mAudioManager.isWiredHeadsetOn();
        // With Bluetooth audio on, media is forced to the wired headset if one is plugged in,
        // otherwise to headphones, overriding the stored route.
        if (mAudioManager.isBluetoothA2dpOn()) {
            if (mHasHeadset) {
                mAudioRoute = ROUTE_HEADSET;
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_WIRED_ACCESSORY);
                mLeftButton.setBackgroundResource(R.drawable.appnav_button_defbg);
            } else {
                mAudioRoute = ROUTE_HEADPHONES;
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_HEADPHONES);
                mLeftButton.setBackgroundResource(R.drawable.appnav_button_defbg);
            }
        }
        // Reapplies the stored route because onStop cleared the forced route; if Bluetooth audio
        // did not override it, a speaker choice made before stopping comes back here.
        if (mAudioRoute != ROUTE_NONE) {
            enableSpeaker(mAudioRoute == ROUTE_SPEAKER);
        }
        // Paired with the unregister in onStop, so the headset receiver is active only between
        // onResume and onStop.
        registerHeadsetListener();
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Stays registered until onDestroy, so incoming calls keep pausing playback while the
        // activity is in the background.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // The list is queried on first start and after a storage mount; after an ordinary pause
        // the existing adapter is kept and rows are only redrawn, so the selection survives.
        if (!mActivityPause) {
            bindData();
        } else {
            getListView().invalidateViews();
        }
        mActivityPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses playback and marks the row PAUSE, so a later click resumes
        // from the same position.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            updateCurrentView(PAUSE);
            getListView().invalidateViews();
        }
        // Released here as well, because updateCurrentView(PAUSE) above runs only when something
        // was playing.
        if(mWakeLock.isHeld()) mWakeLock.release();
        mActivityPause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reset the forced media route
        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
        // Unregistering throws if the receiver is not registered, which is swallowed here.
        try {
            unregisterReceiver(mHeadsetReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Left empty and without calling super, so no view or list state is put into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the forced media route and marks no route as chosen.
        cleanRoutes();
        // Any failure while unregistering the storage receiver is ignored.
        try {
            unregisterReceiver(mSDCardMountEventReceiver);
        } catch (Exception e) {
        }
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = null;
        mActivityPause = false;
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
                mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Closes the cursor held by the list adapter once the activity is going away.
        CursorAdapter adapter = (CursorAdapter) getListView().getAdapter();
        if (adapter != null) {
            adapter.getCursor().close();
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Redrawing every row first lets getView clear highlights on rows other than the clicked
        // one.
        l.invalidateViews();
        Resources res = getResources();
        // Rows built by newView carry this tag; a click on a view without one does nothing.
        RecorderListItemCache recorderListItemCache = (RecorderListItemCache) v.getTag();
        if (recorderListItemCache != null) {
            mSelectPosition = position;
            mCurrentId = id;
            // When another row was current, it is reset to the unselected look and state before
            // the clicked row takes its place, so at most one row shows controls.
            if (mCurrentItemView == null) {
                mCurrentItemView = v;
            } else if (mCurrentItemView != null && !mCurrentItemView.equals(v)) {
                RecorderListItemCache preCache = (RecorderListItemCache) mCurrentItemView.getTag();
                mCurrentItemView.setBackgroundColor(Color.WHITE);
                preCache.playButton.setVisibility(View.INVISIBLE);
                preCache.timeView.setTextColor(res.getColor(R.color.textColorIconOverlayShadow));
                preCache.dateView.setTextColor(res.getColor(R.color.dateTextColor));
                preCache.lengthView.setTextColor(res.getColor(R.color.durationText));
                preCache.state = NOT_SELECT;
                mCurrentItemView = v;
            }

            // A first click on a row selects it and prepares its file without playing; onPrepared
            // later sizes the seek bar.
            if (recorderListItemCache.state == NOT_SELECT) {
                // Asks any other music playing on the device to pause first.
                stopAudioPlayback();
                updateCurrentView(SELECTED);
                if (mResolver != null) {
                    // Looks up the file path for the clicked id; if no row matches, the player is
                    // left untouched.
                    Cursor cursor = mResolver.query(Audio.Media.EXTERNAL_CONTENT_URI,
                            RECORDER_AUDIO_PROJECTION, "_id='" + id + "'", null, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                // reset returns the player to the idle state so setDataSource is
                                // allowed even when it held the previous recording.
                                mMediaPlayer.reset();
                                String audiofilepath = cursor.getString(cursor
                                        .getColumnIndex(Audio.Media.DATA));
                                mMediaPlayer.setDataSource(audiofilepath);
                                mMediaPlayer.setOnPreparedListener(this);
                                mMediaPlayer.prepareAsync();
                                mMediaPlayer.setOnCompletionListener(this);
                                mMediaPlayer.setOnErrorListener(this);
                            }
                        } catch (Exception e) {
                            // Any failure in setDataSource or prepareAsync is logged, and the row
                            // stays SELECTED with nothing loaded.
                            Log.e(TAG, "mediaplayer prepare error");
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } else if (recorderListItemCache.state == SELECTED) {
                // A second click starts playback and the 500 ms seek bar ticks; a failure to start
                // is only logged.
                stopAudioPlayback();
                updateCurrentView(PLAYING);
                try {
                    mMediaPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG, "mediaplayer can not play");
                }
                updateSeekBar(500);
            } else if (recorderListItemCache.state == PLAYING) {
                // Clicking a playing row pauses it; the seek bar handler stops rescheduling itself
                // once isPlaying is false.
                updateCurrentView(PAUSE);
                try {
                    mMediaPlayer.pause();
                } catch (Exception e) {
                    Log.e(TAG, "mediaplayer can not pause");
                }
            } else if (recorderListItemCache.state == PAUSE) {
                // Clicking a paused row resumes from the paused position and restarts the ticks.
                stopAudioPlayback();
                updateCurrentView(PLAYING);
                try {
                    mMediaPlayer.start();
                } catch (Exception e) {
                    Log.e(TAG, "mediaplayer can not start");
                }
                updateSeekBar(500);
            }

        }
    }

    /**
     * Runs on the main thread; each UPDATE_SEEKBAR message refreshes the bar and the elapsed and
     * remaining labels, then posts the next one, a loop that ends at the first tick where nothing
     * is playing.
     */
    private Handler mSeekBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_SEEKBAR) {
                // Returning without rescheduling is what stops the loop after pause, completion or
                // reset.
                if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                    return;
                }
                if (mSeekBar != null && mMediaPlayer != null) {
                    long position = mMediaPlayer.getCurrentPosition();
                    long duration = mMediaPlayer.getDuration();
                    // Progress is in milliseconds, matching the max set in onPrepared.
                    mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
                    if (mCurrentPosView != null) {
                        // Labels show whole seconds; at position 61200 of 125000 this gives 61
                        // elapsed and 63 remaining.
                        String currentTimeStr = makeTimeString(RecorderListActivity.this,
                                position / 1000, false);
                        String remainTimeStr = makeTimeString(RecorderListActivity.this,
                                (duration - position) / 1000, false);
                        mCurrentPosView.setText(currentTimeStr);
                        mRemainView.setText("-" + remainTimeStr);
                    }
                }
                updateSeekBar(500);
            }
        }
    };

    /**
     * Drops any pending tick before posting, so repeated calls never run more than one update
     * loop.
     */
    public void updateSeekBar(long delay) {
        Message msg = mSeekBarHandler.obtainMessage(UPDATE_SEEKBAR);
        mSeekBarHandler.removeMessages(UPDATE_SEEKBAR);
        mSeekBarHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Recolors only mCurrentItemView and stores the new state in both its tag and
     * mCurrentItemState; nothing happens when no row is current or the row has no tag.
     */
    public void updateCurrentView(int state) {
        Resources res = getResources();
        RecorderListItemCache currentCache = null;
        if (mCurrentItemView != null)
        currentCache = (RecorderListItemCache) mCurrentItemView.getTag();
        if (currentCache != null) {
            switch (state) {
                case SELECTED:
                    // SELECTED highlights the row with a play icon and enables share and delete.
                    mCurrentItemView.setBackgroundColor(getResources().getColor(
                            R.color.recorderListItem));
                    currentCache.playButton.setVisibility(View.VISIBLE);
                    currentCache.playButton.setBackgroundResource(R.drawable.recorder_play_bg);
                    currentCache.timeView.setTextColor(Color.WHITE);
                    currentCache.dateView.setTextColor(Color.WHITE);
                    currentCache.lengthView.setTextColor(Color.WHITE);
                    currentCache.state = SELECTED;
                    mCurrentItemState = SELECTED;
                    setShareAndDelEnabled(true);
                    if(mWakeLock.isHeld()) mWakeLock.release();
                    break;
                // PLAYING shows the pause icon and keeps the screen on while audio plays.
                case PLAYING:
                    mCurrentItemView.setBackgroundColor(getResources().getColor(
                            R.color.recorderListItem));
                    currentCache.playButton.setVisibility(View.VISIBLE);
                    currentCache.playButton.setBackgroundResource(R.drawable.recorder_pause_bg);
                    currentCache.timeView.setTextColor(Color.WHITE);
                    currentCache.dateView.setTextColor(Color.WHITE);
                    currentCache.lengthView.setTextColor(Color.WHITE);
                    currentCache.state = PLAYING;
                    mCurrentItemState = PLAYING;
                    mWakeLock.acquire();
                    break;
                // PAUSE shows the play icon again and lets the screen dim.
                case PAUSE:
                    mCurrentItemView.setBackgroundColor(getResources().getColor(
                            R.color.recorderListItem));
                    currentCache.playButton.setVisibility(View.VISIBLE);
                    currentCache.playButton.setBackgroundResource(R.drawable.recorder_play_bg);
                    currentCache.timeView.setTextColor(Color.WHITE);
                    currentCache.dateView.setTextColor(Color.WHITE);
                    currentCache.lengthView.setTextColor(Color.WHITE);
                    currentCache.state = PAUSE;
                    mCurrentItemState = PAUSE;
                    if(mWakeLock.isHeld()) mWakeLock.release();
                    break;
                // Any other value, including NOT_SELECT, restores the unselected look without
                // touching the share and delete buttons.
                default:
                    mCurrentItemView.setBackgroundColor(Color.WHITE);
                    currentCache.playButton.setVisibility(View.INVISIBLE);
                    currentCache.timeView.setTextColor(res
                            .getColor(R.color.textColorIconOverlayShadow));
                    currentCache.dateView.setTextColor(res.getColor(R.color.dateTextColor));
                    currentCache.lengthView.setTextColor(res.getColor(R.color.durationText));
                    currentCache.state = NOT_SELECT;
                    mCurrentItemState = NOT_SELECT;
                    break;
            }
        }
    }

    /**
     * Share, delete and the seek bar are switched together, and each button gets a matching
     * drawable, so the disabled look always goes with a disabled control.
     */
    public void setShareAndDelEnabled(boolean bEnabled) {
        mShareButton.setEnabled(bEnabled);
        mDeleteButton.setEnabled(bEnabled);
        mSeekBar.setEnabled(bEnabled);
        if (bEnabled) {
            mShareButton.setBackgroundResource(R.drawable.recorder_share_bg_n);
            mDeleteButton.setBackgroundResource(R.drawable.recorder_delete_bg_n);
        } else {
            mShareButton.setBackgroundResource(R.drawable.recorder_share_disable_bg);
            mDeleteButton.setBackgroundResource(R.drawable.recorder_delete_disable_bg);
        }
    }

    /**
     * Used on destroy; unlike onStop it also resets the left button and the stored route.
     */
    private void cleanRoutes() {
        AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_NONE);
        mLeftButton.setBackgroundResource(R.drawable.appnav_button_defbg);
        mAudioRoute = ROUTE_NONE;
    }

    /**
     * The left button's selected background marks speaker output. Turning the speaker off picks
     * the wired headset when one is plugged in and headphones otherwise, so the route is never
     * left at ROUTE_NONE after this call.
     */
    private void enableSpeaker(boolean bEnabled) {
        if (bEnabled) {
            mAudioRoute = ROUTE_SPEAKER;
            AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_SPEAKER);
            mLeftButton.setBackgroundResource(R.drawable.appnav_button_selected_bg);
        } else {
            if (mHasHeadset) {
                mAudioRoute = ROUTE_HEADSET;
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_WIRED_ACCESSORY);
                mLeftButton.setBackgroundResource(R.drawable.appnav_button_defbg);
            } else {
                mAudioRoute = ROUTE_HEADPHONES;
                AudioSystem.setForceUse(AudioSystem.FOR_MEDIA, AudioSystem.FORCE_HEADPHONES);
                mLeftButton.setBackgroundResource(R.drawable.appnav_button_defbg);
            }
        }
    }

    /**
     * Creates the receiver once but registers it on every call; onResume calls this and onStop
     * unregisters it.
     */
    public void registerHeadsetListener() {
        if (mHeadsetReceiver == null) {
            mHeadsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // The plug broadcast carries state 1 for plugged; any other value, or a
                        // missing extra, counts as unplugged.
                        boolean plug = (intent.getIntExtra("state", 0) == 1);
                        // On a real change the current choice is reapplied: a speaker route stays
                        // on speaker, otherwise output moves between wired accessory and
                        // headphones.
                        if (mHasHeadset != plug) {
                            mHasHeadset = plug;
                            enableSpeaker(mAudioRoute == ROUTE_SPEAKER);
                        }
                    }
                }
            };
        }
        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mHeadsetReceiver, iFilter);
    }

    @Override
    public void onClick(View view) {
        // Dispatches the four buttons registered in onCreate.
        switch (view.getId()) {
            case R.id.appnav_bar_leftButton:
                // Toggles between speaker and the headset or headphones route.
                enableSpeaker(mAudioRoute != ROUTE_SPEAKER);
                break;
            case R.id.appnav_bar_rightButton:
                // The player is released here only while playing; otherwise onDestroy releases it.
                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                }
                // Returns the selected recording's content URI to the caller, or a cancel when
                // nothing is selected; id 42 gives the external audio URI with 42 appended.
                if (mCurrentItemView != null) {
                    if (mCurrentId != -1) {
                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCurrentId);
                        setResult(RESULT_OK, new Intent()
                                    .setData(uri));
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
                break;
            case R.id.recorder_share:
                if (mCurrentItemView != null) {
                    // Sends the selected recording through a chooser as a one-item stream list,
                    // typed with the MIME type bindView stored in the row cache.
                    RecorderListItemCache recorderListItemCache = (RecorderListItemCache) mCurrentItemView
                            .getTag();
                    if (recorderListItemCache != null) {
                        String type = recorderListItemCache.type;
                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType(type);
                        Uri uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mCurrentId);
                        ArrayList<Parcelable> shareFiles = new ArrayList<Parcelable>();
                        shareFiles.add(uri);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareFiles);
                        startActivity(Intent.createChooser(intent, getResources().getString(
                                R.string.share_recorder_to)));
                        // Playback is paused while the chooser is shown.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            updateCurrentView(PAUSE);
                        }
                        getListView().invalidateViews();
                    }
                }
                break;
            case R.id.recorder_delete:
                // The enabled flag serves as the selection check, since only
                // updateCurrentView(SELECTED) turns these buttons on.
                if (mDeleteButton.isEnabled()) {
                    ArrayList<String> dialog_item = new ArrayList<String>();
                    dialog_item.add(this.getResources().getString(R.string.dialog_delete_recorder));
                    RecorderDialog dialog = new RecorderDialog(this,1,null,dialog_item,null);
                    // Deletion runs only when the dialog reports a click, and the dialog is then
                    // dismissed.
                    dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteRecorder();
                            dialog.dismiss();
                        }
                    });
                    // Playback pauses before the confirmation appears.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        updateCurrentView(PAUSE);
                    }
                    dialog.show();
                    dialog.setItemBackground(R.drawable.recorder_dialog_btn_red, null);
                    getListView().invalidateViews();
                }
                break;
        }
    }

    /**
     * Removes the selected recording's file from storage and its media store row, then resets the
     * player, labels and selection; with no selection, mCurrentId -1, it does nothing.
     */
    public void deleteRecorder() {
        if (mResolver == null) {
            mResolver = getContentResolver();
        }
        if (mCurrentId != -1) {
            Cursor cursor = mResolver.query(Audio.Media.EXTERNAL_CONTENT_URI,
                    RECORDER_AUDIO_PROJECTION, "_id='" + mCurrentId + "'", null, null);
            // The file is deleted only if the id still has a media store row; the database delete
            // runs either way.
            if (cursor.moveToFirst()) {
                String audiofilePath = cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
                File file = new File(audiofilePath);
                file.delete();
            }
            mResolver.delete(Audio.Media.EXTERNAL_CONTENT_URI, "_id='" + mCurrentId + "'", null);
            cursor.close();
            // Takes the row view out of the list layout directly; the adapter cursor is not
            // requeried here.
            getListView().removeViewInLayout(mCurrentItemView);

            setShareAndDelEnabled(false);
            if (mMediaPlayer != null) {
                // Reset drops the deleted file from the player, so playing again needs a fresh
                // first click on a row.
                mMediaPlayer.reset();
                mSeekBar.setProgress(0);
                if (mCurrentPosView != null)
                    mCurrentPosView.setText(R.string.currentpos);
                if (mRemainView != null)
                    mRemainView.setText("-"+getResources().getString(R.string.currentpos));
            }
            if (mCurrentItemView != null) {
                RecorderListItemCache cache = (RecorderListItemCache) mCurrentItemView.getTag();
                if (cache != null) {
                    Log.d(TAG, "Delete id = " + mCurrentId);
                }
                mCurrentItemView = null;
            }
            // Clearing both markers means getView highlights no row afterwards.
            mSelectPosition = -1;
            mCurrentId = -1;
        }
    }

    /**
     * Queries rows whose is_music column equals -1, newest modification first, and installs a new
     * adapter; an empty result closes the cursor and keeps the current adapter.
     */
    public void bindData() {
        if (mResolver == null) {
            mResolver = getContentResolver();
        }
        Cursor cursor = mResolver.query(Audio.Media.EXTERNAL_CONTENT_URI,
                RECORDER_AUDIO_PROJECTION, "is_music='-1'", null, "date_modified desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A rebind after a remount replaces the adapter, so the old one's cursor is closed.
                CursorAdapter adapter = (CursorAdapter) getListView().getAdapter();
                getListView().setAdapter(new RecorderListAdapter(this, cursor));
                if (adapter != null) {
                    adapter.getCursor().close();
                }
            } else {
                cursor.close();
            }
        }
    }

    /**
     * Expects a space-separated time part such as 13:45:10 after the first token and returns hour
     * and minute; without a space or colon the indexing throws, and a non-numeric hour throws
     * NumberFormatException.
     */
    public String getTime(String dateTime) {
        String datetimeStr = null;
        String[] dateString = dateTime.split(" ");
        String strTime = dateString[1];
        String hour = strTime.split(":")[0];
        int hourInt = Integer.valueOf(hour).intValue();
        // The 24-hour branch keeps the hour text as given, so 09 stays 09 and 13:45:10 gives
        // 13:45.
        if (DateFormat.is24HourFormat(this)) {
            datetimeStr = hour + ":" + strTime.split(":")[1];
        } else {
            String amPm;
            // Hour 0 becomes 12 with the am label, 12 keeps 12 with pm, and 13 to 23 subtract 12,
            // so 13:45 gives the pm label followed by 1:45.
            if (hourInt < 12) {
                if (hourInt == 0) {
                    hour = String.valueOf(12);
                }
                amPm = this.getResources().getString(R.string.am);
            } else {
                amPm = this.getResources().getString(R.string.pm);
                if (hourInt != 12) {
                    hour = String.valueOf((hourInt - 12));
                }
            }
            // The am or pm label goes before the hour, with no separator added here.
            datetimeStr = amPm + hour + ":" + strTime.split(":")[1];
        }
        return datetimeStr;
    }

    /**
     * Formats a second count with a string resource chosen by size: isduration picks the
     * row-length patterns split at 60 and 3600 seconds, otherwise the player-label patterns split
     * at 3600 seconds.
     */
    public static String makeTimeString(Context context, long secs, boolean isduration) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        // All five values are always passed and the chosen pattern uses the ones it references, so
        // each pattern must index these positions.
        Object[] timeArgs = new Object[5];
        String durationformat = null;
        if (isduration) {
            durationformat = context.getString(secs < 3600 ? (secs < 60 ? R.string.durationsecond
                    : R.string.durationshort)
                    : R.string.durationlong);
        } else {
            durationformat = context
                    .getString(secs < 3600 ? R.string.durationformatshort
                            : R.string.durationformatlong);
        }

        formatBuilder.setLength(0);
        // Fills hours, total minutes, minutes within the hour, total seconds and seconds within
        // the minute; 3725 seconds gives 1, 62, 2, 3725 and 5.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        // Uses the default locale, so digits follow the device language.
        return formatter.format(durationformat, timeArgs).toString();
    }

    /**
     * At the end of a recording the bar and labels return to the start, the full length shows as
     * remaining and the row drops back to SELECTED, so the next click replays from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mWakeLock.isHeld()) mWakeLock.release();
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        if (mCurrentPosView != null) {
            mCurrentPosView.setText(R.string.currentpos);
        }
        if (mRemainView != null) {
            String remainTimeStr = RecorderListActivity.makeTimeString(RecorderListActivity.this,
                    mp.getDuration() / 1000, false);
            mRemainView.setText("-" + remainTimeStr);
        }
        updateCurrentView(SELECTED);
        getListView().invalidateViews();
    }

    /**
     * Returning true marks the error as handled, which keeps MediaPlayer from calling
     * onCompletion. The new player has no data source or listeners until a first click on a row
     * sets them.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        return true;
    }

    /**
     * Runs once the asynchronous prepare finishes: it picks a default route if none was forced,
     * sizes the seek bar in milliseconds and shows the full length as remaining.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != null) {
            // A route chosen earlier, including speaker, is kept.
            if(mAudioRoute == ROUTE_NONE) {
                enableSpeaker(false);
            }
            long duration = mp.getDuration();
            if (mSeekBar != null) {
                mSeekBar.setMax((int) duration);
                mSeekBar.setProgress(0);
            }
            if (mRemainView != null) {
                String remainTimeStr = RecorderListActivity.makeTimeString(this,
                        duration / 1000, false);
                mRemainView.setText("-" + remainTimeStr);
            }
            if (mCurrentPosView != null) {
                mCurrentPosView.setText(R.string.currentpos);
            }
        }
    }

    /**
     * Builds and binds rows from the media store cursor and reapplies the selection highlight in
     * every getView, because list views are recycled and a row's look must come from mCurrentId,
     * not from whatever the view showed before.
     */
    final class RecorderListAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        private SimpleDateFormat mFormatter;
        /**
         * The same cursor handed to the superclass, which moves it to the requested position
         * during getView.
         */
        private Cursor mCursor;

        public RecorderListAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            mInflater = LayoutInflater.from(context);
            mCursor = cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View recorderListItem = mInflater.inflate(R.layout.recorder_list_item, parent, false);
            RecorderListItemCache recorderListItemCache = new RecorderListItemCache();
            recorderListItemCache.playButton = (ImageView) recorderListItem
                    .findViewById(R.id.recorder_play_btn);
            recorderListItemCache.timeView = (TextView) recorderListItem.findViewById(R.id.time);
            recorderListItemCache.dateView = (TextView) recorderListItem.findViewById(R.id.date);
            recorderListItemCache.lengthView = (TextView) recorderListItem
                    .findViewById(R.id.recorder_file_length);
            recorderListItemCache.container = recorderListItem;
            recorderListItem.setTag(recorderListItemCache);
            return recorderListItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView moves the shared cursor to this position before creating or binding
            // the view, so reading the cursor afterwards gives this row's id.
            View itemView = super.getView(position, convertView, parent);
            RecorderListItemCache itemCache = (RecorderListItemCache) itemView.getTag();
            Resources res = RecorderListActivity.this.getResources();
            if (itemCache != null) {
                boolean isNeedChangeBg = false;
                if (mCursor != null) {
                    // Column 0 is the id from RECORDER_AUDIO_PROJECTION.
                    long id = mCursor.getLong(0);
                    if (mCurrentId == id) {
                        isNeedChangeBg = true;
                    } else {
                        isNeedChangeBg = false;
                    }
                } else {
                    if (position == mSelectPosition) {
                        isNeedChangeBg = true;
                    } else {
                        isNeedChangeBg = false;
                    }
                }
                if (isNeedChangeBg) {
                    itemView.setBackgroundColor(RecorderListActivity.this.getResources().getColor(R.color.recorderListItem));
                    itemCache.playButton.setVisibility(View.VISIBLE);
                    // Only PLAYING shows the pause icon; SELECTED and PAUSE both show play.
                    if (mCurrentItemState == PLAYING) {
                        itemCache.playButton.setBackgroundResource(R.drawable.recorder_pause_bg);
                    } else {
                        itemCache.playButton.setBackgroundResource(R.drawable.recorder_play_bg);
                    }
                    // Copies the activity's state into the recycled view's cache so the next click
                    // on it follows the right transition.
                    itemCache.state = mCurrentItemState;
                    itemCache.timeView.setTextColor(Color.WHITE);
                    itemCache.dateView.setTextColor(Color.WHITE);
                    itemCache.lengthView.setTextColor(Color.WHITE);
                } else {
                    // Every other row is reset, clearing any look left from the view's earlier
                    // use.
                    itemView.setBackgroundColor(Color.WHITE);
                    itemCache.playButton.setVisibility(View.INVISIBLE);
                    itemCache.timeView.setTextColor(res.getColor(R.color.textColorIconOverlayShadow));
                    itemCache.dateView.setTextColor(res.getColor(R.color.dateTextColor));
                    itemCache.lengthView.setTextColor(res.getColor(R.color.durationText));
                    itemCache.state = NOT_SELECT;
                }
            }
            return itemView;
        }

        /**
         * Fills text from the cursor row: DATE_MODIFIED is in seconds and is multiplied by 1000
         * for Date, and the millisecond duration is cut to whole seconds, so 125400 ms is passed
         * as 125.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RecorderListItemCache recorderListItemCache = (RecorderListItemCache) view.getTag();
            long id = cursor.getLong(0);
            String title = cursor.getString(1);
            String path = cursor.getString(3);
            long duration = cursor.getLong(4);
            long recorderDate = cursor.getLong(5);

            recorderListItemCache.timeView.setText(DateFormat.getTimeFormat(
                    RecorderListActivity.this).format(new Date(recorderDate * 1000)));
            recorderListItemCache.dateView.setText(DateFormat.getDateFormat(
                    RecorderListActivity.this).format(new Date(recorderDate * 1000)));
            // Hidden here; getView, which runs after binding, shows it again for the selected row.
            recorderListItemCache.playButton.setVisibility(View.INVISIBLE);
            recorderListItemCache.lengthView.setText(RecorderListActivity.makeTimeString(
                    RecorderListActivity.this, duration / 1000, true));
            // The MIME type is kept for the share intent.
            recorderListItemCache.type = cursor.getString(6);
        }
    }

    /**
     * View holder stored as each row's tag; state starts as NOT_SELECT and is changed by the click
     * handler, updateCurrentView and getView.
     */
    static final class RecorderListItemCache {

        public View container;
        public ImageView playButton;
        public TextView timeView;
        public TextView dateView;
        public TextView lengthView;
        public String type;
        public int state = NOT_SELECT;
    }

    /**
     * Pauses playback when a call rings or is answered; returning to idle does not resume it.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()){
                        mMediaPlayer.pause();
                        updateCurrentView(PAUSE);
                    }
                    break;
            }
        }
    };


    /**
     * The null check means a second call does not register another copy of the storage receiver.
     */
    private void registerExternalStorageListener() {
        if (mSDCardMountEventReceiver == null) {
            mSDCardMountEventReceiver = new  BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // On eject the player is reset and the controls and labels return to their
                    // empty state, while the row selection fields are kept.
                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.reset();
                        }
                        setShareAndDelEnabled(false);
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        if (mCurrentPosView != null) {
                            mCurrentPosView.setText(R.string.currentpos);
                        }
                        if (mRemainView != null) {
                            mRemainView.setText("-"+ getResources().getString(R.string.currentpos));
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED) ) {
                        // On mount the selection is cleared and mActivityPause reset, so the next
                        // onResume requeries the list instead of only redrawing it.
                        mActivityPause = false;
                        mCurrentItemView = null;
                        mCurrentId = -1;
                        mSelectPosition = -1;
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media eject and mount broadcasts carry a file URI, so the filter needs the file
            // scheme to match them.
            iFilter.addDataScheme("file");
            registerReceiver(mSDCardMountEventReceiver, iFilter);
        }
    }

    /**
     * Broadcasts a pause command only when other audio is active, so that audio stops before the
     * recording starts.
     */
    private void stopAudioPlayback() {
        if (mAudioManager.isMusicActive()) {
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            sendBroadcast(intent);
        }
    }
}
