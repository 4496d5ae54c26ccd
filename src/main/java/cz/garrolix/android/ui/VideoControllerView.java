/*
 * Builds a bottom-anchored playback bar around a MediaPlayerControl and keeps it in step with the
 * player. setAnchorView must run first, because it inflates the layout and wires each button and
 * the seek bar; until then show, applyEnabled and updateVisibility do nothing. show marks the bar
 * as shown and refreshes enabled states, button text and visibility. It then restarts the
 * one-second progress loop on the shared Handler and schedules the fade-out, while hide and
 * detaching cancel both runnables. The mShowing, mLocked and mDragging flags together decide what
 * is visible and whether the progress loop keeps rescheduling itself.
 */
package cz.garrolix.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.garrolix.android.R;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.event.LockScreenEvent;
import cz.garrolix.android.media.MediaPlayback;
import cz.garrolix.android.util.Util;

import java.util.List;
import java.util.Locale;

/**
 * Playback controls over the video: play/pause, a seek bar whose secondary progress is the live
 * edge, current and end time, audio-track choice, aspect ratio and a lock. While shown, the
 * progress is refreshed every second; show(timeout) hides it again after the timeout (0 keeps it).
 * Locked, only the lock button stays, and the lock state is posted as LockScreenEvent.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * The player the controls drive.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        /**
         * In ms; setProgress treats zero or a negative value as unknown and draws an empty bar.
         */
        int getDuration();

        /**
         * In ms; a negative value is drawn as zero progress but shown as --:-- in the time text.
         */
        int getCurrentPosition();

        /**
         * The live edge or end of what can be played, in ms; negative when unknown.
         */
        int getSecondaryPosition();

        void seekTo(int pos);

        boolean isPlaying();

        /**
         * Used for the secondary progress only when getSecondaryPosition is negative; 0..100 is
         * mapped onto 0..SEEK_MAX.
         */
        int getBufferPercentage();

        boolean canPause();

        /**
         * Read by applyEnabled on each show; the seek bar stays enabled if either direction is
         * allowed.
         */
        boolean canSeekBackward();

        boolean canSeekForward();

        int getAudioSessionId();

        boolean hasTimeShift();

        MediaPlayback getCurrentPlayback();

        void switchRatio();

        List<Locale> listAudioTracks();

        /**
         * Index into the list from listAudioTracks; the popup uses it as the menu item id.
         */
        void selectAudioTrack(int index);

        /**
         * Compared with each list index to tick the current track; a value outside the list ticks
         * none.
         */
        int getSelectedAudioTrack();
    }

    /**
     * Told when playback would run over mobile data; it asks the user and starts the player.
     */
    public interface OnMobileDataListener {
        void onMobileData(MediaPlayerControl mediaPlayerControl);
    }

    /**
     * Milliseconds the controls stay after show() or any button press.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    /**
     * Resolution of the seek bar: positions are mapped to 0..1000 parts of the duration, so on a
     * two-hour stream one step is 7.2 s.
     */
    private static final int SEEK_MAX = 1000;

    private MediaPlayerControl mPlayer;
    private OnMobileDataListener mMobileDataListener;
    /**
     * Null until setAnchorView; when it differs from this view, show() adds this view to it once.
     */
    private ViewGroup mAnchor;
    private View mRoot;
    private View mProgressRow;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private Button mPauseButton;
    private Button mAudioButton;
    private Button mRatioButton;
    private Button mLockButton;

    private boolean mShowing;
    /**
     * Set while the user holds the seek thumb, so setProgress does not move the thumb under the
     * finger.
     */
    private boolean mDragging;
    private boolean mLocked;
    /**
     * Starts false, so the audio button stays disabled until setAudioTracksEnabled(true).
     */
    private boolean mAudioTracksEnabled;

    /**
     * Bound to the looper of the thread that builds the view and shared by both runnables;
     * callbacks are removed by key, so each is pending at most once.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Refreshes the progress and then reposts itself every second; it stops by itself once hidden
     * or dragging, and show() restarts it.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (mShowing && !mDragging) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds the controls inside this view. The anchor is the view they are shown in: this view
     * itself when it sits in the layout, or a parent it is added to at the bottom on show().
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
        // Calling setAnchorView again rebuilds the controls from scratch and drops the old views.
        removeAllViews();
        // Inflated without attaching, so the view can be added below with bottom gravity.
        mRoot = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, this, false);
        addView(mRoot, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mProgressRow = mRoot.findViewById(R.id.video_controller_progress_row);
        mProgress = (SeekBar) mRoot.findViewById(R.id.video_controller_progress);
        // The layout's max is replaced, so every position calculation can divide by SEEK_MAX.
        mProgress.setMax(SEEK_MAX);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        mCurrentTime = (TextView) mRoot.findViewById(R.id.video_controller_time_current);
        mEndTime = (TextView) mRoot.findViewById(R.id.video_controller_time_end);

        mPauseButton = (Button) mRoot.findViewById(R.id.video_controller_pause);
        // Each press restarts the default timeout, so the bar stays up while it is being used.
        mPauseButton.setOnClickListener(v -> {
            doPauseResume();
            show(DEFAULT_TIMEOUT);
        });
        mAudioButton = (Button) mRoot.findViewById(R.id.video_controller_audio);
        mAudioButton.setOnClickListener(v -> {
            showAudioTracks();
            show(DEFAULT_TIMEOUT);
        });
        mRatioButton = (Button) mRoot.findViewById(R.id.video_controller_ratio);
        mRatioButton.setOnClickListener(v -> {
            if (mPlayer != null) {
                mPlayer.switchRatio();
            }
            show(DEFAULT_TIMEOUT);
        });
        mLockButton = (Button) mRoot.findViewById(R.id.video_controller_lock);
        // This button does not call show; setLocked shows the bar itself only when unlocking.
        mLockButton.setOnClickListener(v -> setLocked(!mLocked));

        // Run here because the views were null before; with no player yet, pause and seek start
        // enabled.
        applyEnabled();
        updateVisibility();
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        // Relabels the pause button at once; enabled states follow only at the next show or
        // setEnabled.
        updatePausePlay();
    }

    public void setMobileDataListener(OnMobileDataListener listener) {
        mMobileDataListener = listener;
    }

    /**
     * Shows the controls for the default timeout.
     */
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls; they hide after timeout ms, or stay with 0.
     */
    public void show(int timeout) {
        if (mRoot == null) {
            return;
        }
        // The getParent check keeps a second show from adding the view twice, which addView would
        // reject.
        if (mAnchor != null && mAnchor != this && getParent() == null) {
            mAnchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        mShowing = true;
        applyEnabled();
        updatePausePlay();
        updateVisibility();

        // Removing before posting keeps a single progress loop even when show is called
        // repeatedly.
        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);

        mHandler.removeCallbacks(mFadeOut);
        // A timeout of 0 means no fade-out; the seek listener relies on this to keep the bar up
        // while dragging.
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    /**
     * The view is not removed from the anchor; updateVisibility sets the root GONE, or leaves the
     * lock button when locked.
     */
    public void hide() {
        mShowing = false;
        mHandler.removeCallbacks(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
        updateVisibility();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        applyEnabled();
    }

    public void setAudioTracksEnabled(boolean enabled) {
        mAudioTracksEnabled = enabled;
        applyEnabled();
    }

    public void updatePausePlay() {
        if (mPauseButton != null && mPlayer != null) {
            mPauseButton.setText(mPlayer.isPlaying() ? R.string.video_controller_pause : R.string.video_controller_play);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both loops so that no posted runnable runs against a detached view.
        mHandler.removeCallbacks(mShowProgress);
        mHandler.removeCallbacks(mFadeOut);
    }

    /**
     * Pause and seek follow what the playback allows; the lock is always usable.
     */
    private void applyEnabled() {
        if (mRoot == null) {
            return;
        }
        boolean enabled = isEnabled();
        // With no player, pause and seek stay enabled; a click then does nothing, because
        // doPauseResume returns early.
        setButtonEnabled(mPauseButton, enabled && (mPlayer == null || mPlayer.canPause()));
        setButtonEnabled(mProgress, enabled && (mPlayer == null || mPlayer.canSeekBackward() || mPlayer.canSeekForward()));
        setButtonEnabled(mRatioButton, enabled);
        setButtonEnabled(mAudioButton, enabled && mAudioTracksEnabled);
    }

    private static void setButtonEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled controls are dimmed to 40% opacity as well as made unclickable.
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Shown: every control. Hidden: nothing, or the lock button alone while locked, so that it can
     * be unlocked.
     */
    private void updateVisibility() {
        if (mRoot == null) {
            return;
        }
        // Locking hides the controls even while the bar is shown.
        boolean controls = mShowing && !mLocked;
        int visibility = controls ? VISIBLE : INVISIBLE;
        mProgressRow.setVisibility(visibility);
        mPauseButton.setVisibility(visibility);
        mAudioButton.setVisibility(visibility);
        mRatioButton.setVisibility(visibility);
        mLockButton.setText(mLocked ? R.string.video_controller_unlock : R.string.video_controller_lock);
        mRoot.setBackgroundColor(controls ? getResources().getColor(R.color.video_controller_background) : android.graphics.Color.TRANSPARENT);
        // Hidden and unlocked gives GONE; hidden or shown while locked keeps the root visible with
        // only the lock button on a transparent background.
        mRoot.setVisibility(controls || mLocked ? VISIBLE : GONE);
    }

    private void setLocked(boolean locked) {
        mLocked = locked;
        updateVisibility();
        // Posted on every toggle, unlocking included.
        BusProvider.getInstance().post(new LockScreenEvent(locked));
        if (!locked) {
            // Unlocking shows the controls again; locking leaves mShowing as it was, but the
            // controls stay invisible.
            show(DEFAULT_TIMEOUT);
        }
    }

    /**
     * Starting over mobile data is left to the OnMobileDataListener, which asks first.
     */
    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else if (mMobileDataListener != null && Util.isOnMobileData(getContext())) {
            mMobileDataListener.onMobileData(mPlayer);
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void showAudioTracks() {
        if (mPlayer == null) {
            return;
        }
        List<Locale> tracks = mPlayer.listAudioTracks();
        // No popup appears when the player lists no tracks.
        if (tracks == null || tracks.isEmpty()) {
            return;
        }
        PopupMenu popup = new PopupMenu(getContext(), mAudioButton);
        Menu menu = popup.getMenu();
        int selected = mPlayer.getSelectedAudioTrack();
        for (int i = 0; i < tracks.size(); i++) {
            Locale locale = tracks.get(i);
            // Falls back to the locale's code string when it has no display language.
            String name = locale.getDisplayLanguage();
            // Item id and order are the track index, which the click handler passes straight to
            // selectAudioTrack.
            menu.add(0, i, i, name.isEmpty() ? locale.toString() : name).setCheckable(true).setChecked(i == selected);
        }
        // Makes the items exclusive, so at most one of them is ticked.
        menu.setGroupCheckable(0, true, true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mPlayer != null) {
                    mPlayer.selectAudioTrack(item.getItemId());
                }
                show(DEFAULT_TIMEOUT);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Progress and live edge as parts of SEEK_MAX of the duration.
     */
    private int setProgress() {
        // Left alone while dragging, so the thumb and the preview time set in onProgressChanged
        // are not overwritten.
        if (mPlayer == null || mDragging || mRoot == null) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            // Long arithmetic avoids overflow, since 1000 times a position past about 35.8 minutes
            // would exceed an int. Example: position 90 000 of duration 3 600 000 gives 25.
            mProgress.setProgress((int) (SEEK_MAX * (long) Math.max(position, 0) / duration));
            int secondary = mPlayer.getSecondaryPosition();
            // A known live edge wins; otherwise the buffer percentage is scaled, so 40% gives 400.
            mProgress.setSecondaryProgress(secondary >= 0
                    ? (int) (SEEK_MAX * (long) secondary / duration)
                    : mPlayer.getBufferPercentage() * SEEK_MAX / 100);
        } else {
            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(0);
        }
        // The text uses the raw position, so a negative one shows --:--.
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
        return position;
    }

    private static String stringForTime(int timeMs) {
        if (timeMs < 0) {
            return "--:--";
        }
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Hours appear only from one hour up: 3 725 000 ms gives 1:02:05 and 125 000 ms gives
        // 02:05; Locale.US keeps the digits ASCII.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The seek runs once, when the thumb is let go (a live seek starts a timeshift), and never
     * past the live edge.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show(0) cancels any pending fade-out, so the bar cannot vanish mid-drag.
            show(0);
            mDragging = true;
            mHandler.removeCallbacks(mShowProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && mPlayer != null) {
                // Only the current-time preview changes; the player is not seeked until the thumb
                // is released. Example: progress 500 of a 3 600 000 ms duration previews 30:00.
                mCurrentTime.setText(stringForTime((int) ((long) mPlayer.getDuration() * progress / SEEK_MAX)));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Cleared first so that the setProgress call below is not skipped.
            mDragging = false;
            if (mPlayer != null) {
                int duration = mPlayer.getDuration();
                if (duration > 0) {
                    long position = (long) duration * bar.getProgress() / SEEK_MAX;
                    int edge = mPlayer.getSecondaryPosition();
                    // Example: released at 900 on a 1 000 000 ms duration gives 900 000, but with
                    // a live edge at 850 000 the seek goes to 850 000.
                    if (edge >= 0 && position > edge) {
                        position = edge;
                    }
                    mPlayer.seekTo((int) position);
                }
            }
            // Redraws from the player at once; show then restarts the loop and the default
            // timeout.
            setProgress();
            updatePausePlay();
            show(DEFAULT_TIMEOUT);
        }
    };
}
