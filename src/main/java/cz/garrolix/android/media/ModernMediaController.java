/*
 * A FrameLayout that plays a channel live, a timeshift of a program or a recording, and acts as
 * the player control behind a VideoControllerView. Each request becomes a MediaPlayback handed to
 * play(), which picks a player from the stream URL, updates the overlays and stores the playback
 * in mPlayback. Pause, seek, position and completion handling read or replace that stored
 * playback. Timeshift and recording requests first fetch stream data through the Api on a new
 * thread and call play() back on the main thread. A Handler runs a start-failure retry and a
 * repeating mobile-data check, while the player callbacks update the controller and continue
 * playback after an end or error.
 */
package cz.garrolix.android.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import cz.garrolix.android.R;
import cz.garrolix.android.api.Api;
import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.api.exception.ErrorResponseException;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.media.player.IjkPlayer;
import cz.garrolix.android.core.media.player.ModernPlayer;
import cz.garrolix.android.core.media.player.ProgressivePlayer;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.entity.VisibilityController;
import cz.garrolix.android.event.ChannelChangedEvent;
import cz.garrolix.android.event.TimeShiftMsgEvent;
import cz.garrolix.android.event.UiVisibilityChangeEvent;
import cz.garrolix.android.event.VideoPlayingEvent;
import cz.garrolix.android.ui.VideoControllerView;
import cz.garrolix.android.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Media controller view that plays live, timeshift and recorded streams
 * and drives the attached VideoControllerView.
 */
public class ModernMediaController extends FrameLayout implements VideoControllerView.MediaPlayerControl, ModernPlayer.OnPreparedListener, ModernPlayer.OnCompletionListener,
        ModernPlayer.OnErrorListener {

    /**
     * Mobile data check interval (ms)
     */
    private static final int MOBILE_DATA_DELAY = 15 * 60 * 1000;

    /**
     * Optional controller view; every use checks for null first.
     */
    private @Nullable VideoControllerView mMediaController;

    /**
     * Window decor view given by setDecorView; only toggleMediaControlsVisiblity uses it, to set
     * system UI flags.
     */
    private @Nullable View mDecorView;

    /**
     * Application context taken from the constructor's context, used for the Api, Picasso and the
     * mobile-data check.
     */
    private @NonNull Context mContext;

    /**
     * Playback last passed to play(); null until the first play. pause() can replace it with a new
     * TS playback.
     */
    private @Nullable MediaPlayback mPlayback;

    /**
     * Created with no Looper argument, so it posts to the thread that built the view; it runs both
     * the mobile-data and the start-error runnables.
     */
    private Handler mHandler = new Handler();

    private VideoControllerView.OnMobileDataListener mMobileDataListener;

    /**
     * Both players are built in init, and the progressive one wraps the HLS one. mPlayer points at
     * one of them as chosen by assurePlayer. The listeners are registered on mHlsPlayer.
     */
    private ModernPlayer mHlsPlayer;
    private ModernPlayer mProgressivePlayer;
    private @NonNull
    ModernPlayer mPlayer;

    private @NonNull
    ProgressBar mProgressBar;
    private View mRadioBackground;
    private @NonNull ImageView mRadioIcon;
    private TextView mErrorView;

    /**
     * Set by setStreamQualityChanged; it makes the next start() fetch the timeshift again instead
     * of replaying the stored playback, and start() then clears it.
     */
    private boolean mStreamQualityChanged = false;


    public ModernMediaController(final Context context) {
        super(context);
        init(context);
    }

    public ModernMediaController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ModernMediaController(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ModernMediaController(final Context context, final AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here.
     */
    private void init(final Context context) {
        mContext = context.getApplicationContext();
        mHlsPlayer = new IjkPlayer(mContext, this);
        mProgressivePlayer = new ProgressivePlayer(mHlsPlayer);
        mPlayer = mHlsPlayer;
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These views are later used without null checks, so the inflated layout has to contain
        // them.
        mProgressBar = (ProgressBar) findViewById(R.id.loading_progress);
        mRadioBackground = findViewById(R.id.radio_background);
        mRadioIcon = (ImageView) mRadioBackground.findViewById(R.id.video_overlay_radio_logo);

        mErrorView = (TextView) findViewById(R.id.video_overlay_error);
    }


    /**
     * Set the VideoControllerView to act as the
     * MediaPlayerControl for this MediaController.
     * Call from the activity which instantiates this MediaController
     */
    public void setMediaController(@Nullable final VideoControllerView controller) {
        // The previous controller is hidden before it is replaced.
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            // The controller is enabled only while playing. Audio-track selection stays off until
            // onPrepared finds more than one track.
            mMediaController.setEnabled(mPlayer.isPlaying());
            mMediaController.setAudioTracksEnabled(false);
        }
    }

    public void setMobileDataListener(final VideoControllerView.OnMobileDataListener mobileDataListener) {
        mMobileDataListener = mobileDataListener;
    }


    /**
     * Start data playback
     */
    private void play(final MediaPlayback playback) {
        Timber.d("play " + playback);
        setError(false);
        showProgress(true);

        final Channel channel = playback.getChannel();
        // Radio channels show the logo overlay; other channels hide it.
        if (channel.type == Channel.ChannelType.RADIO) {
            showRadio(channel);
        } else {
            hideRadio();
        }

        // The player must be chosen before mPlayer.play below, because the URL decides which one
        // is used.
        assurePlayer(playback);

        // Arms a 10 second watchdog. If the player reports an error when it fires, the stored
        // playback is played again.
        mHandler.removeCallbacks(mStartErrorRunnable);
        mHandler.postDelayed(mStartErrorRunnable, 10000);
        // Start position goes from seconds to ms, so 90 becomes 90000. The last argument is true
        // when there was no earlier playback or the channel differs.
        mPlayer.play(Uri.parse(playback.getPlaybackUrl()), playback.getStartPosition() * 1000, mPlayback == null || !mPlayback.getChannel().equals(channel));
        // Assigned only after mPlayer.play, so the channel comparison above sees the previous
        // playback.
        mPlayback = playback;

        setKeepScreenOn(true);

        if (mMediaController != null) {
            attachMediaController();
        }

        // Posted on every play, including retries and resumes.
        BusProvider.getInstance().post(new ChannelChangedEvent(playback));
    }

    /**
     * Mobile data check
     */
    private Runnable mMobileDataRunnable = new Runnable() {
        @Override
        public void run() {
            if (Util.isOnMobileData(mContext) && mPlayer.isPlaying()) {
                stop();

                if (mMobileDataListener != null) {
                    mMobileDataListener.onMobileData(ModernMediaController.this);
                }
            }

            // Reposts itself every 15 minutes. stop() removes pending callbacks before this line
            // runs, so the check keeps running after it stops playback.
            mHandler.postDelayed(mMobileDataRunnable, MOBILE_DATA_DELAY);
        }
    };

    @Override
    public void onPrepared(ModernPlayer player) {
        // Preparation succeeded, so the pending start watchdog is cancelled.
        mHandler.removeCallbacks(mStartErrorRunnable);
        showProgress(false);
        if (mMediaController != null) {
            attachMediaController();
            mMediaController.updatePausePlay();
            mMediaController.show(0);
            mMediaController.setEnabled(true);

            // Track choice is enabled only when the channel lists more than one language.
            final List<Locale> tracks = listAudioTracks();
            if (tracks != null && tracks.size() > 1) {
                mMediaController.setAudioTracksEnabled(true);
            }
        }

        /**
         * Postpone mobile data check
         */
        mHandler.removeCallbacks(mMobileDataRunnable);
        // Each successful prepare restarts the 15 minute mobile-data countdown.
        mHandler.postDelayed(mMobileDataRunnable, MOBILE_DATA_DELAY);
    }

    @Override
    public void onCompletion(ModernPlayer player) {
        Timber.d("onCompletion");
        setKeepScreenOn(false);
        if (mMediaController != null) {
            mMediaController.show(0);
            mMediaController.setEnabled(false);
        }

        if (mPlayback != null) {
            MediaPlayback.Type type = mPlayback.getType();
            // When a live stream ends, the same playback is simply started again.
            if (isLive(type)) {
                play(mPlayback);
            } else {
                final Channel channel = mPlayback.getChannel();
                // A finished recording goes live only when the channel has a stream; otherwise
                // nothing further is played.
                if (type == MediaPlayback.Type.PVR && channel.stream != null) {
                    playLive(channel);
                } else if (type == MediaPlayback.Type.TS) {
                    // A finished timeshift moves on to the next program in the guide. For example,
                    // with timeshiftBeforeEvent 300 and timeshiftAfterEvent 600, that program
                    // starts at second 900. Without a next program, playback goes live.
                    final Program nextProgram = Data.getInstance().getProgramGuide().getNextProgram(channel, mPlayback.getProgram());
                    if (nextProgram != null) {
                        playTimeShift(nextProgram, channel.timeshiftBeforeEvent + channel.timeshiftAfterEvent);
                    } else {
                        playLive(channel);
                    }
                }
            }
        }
    }

    @Override
    public void onError(ModernPlayer player, int errorCode) {
        setKeepScreenOn(false);
        Timber.d("onError");

        if (mPlayback != null) {
            // Timeshift and recording positions are saved in seconds, so a retry through play()
            // resumes there.
            if (mPlayback.getType() == MediaPlayback.Type.TS
                    || mPlayback.getType() == MediaPlayback.Type.PVR) {
                mPlayback.setStartPosition(getCurrentPosition() / 1000);
            }
        }

        mHandler.removeCallbacks(mStartErrorRunnable);
        // Error code -10000 shows the error view and schedules no retry. Any other code retries
        // after 1 second through the watchdog, which replays only if the player still reports an
        // error.
        if (errorCode == -10000) {
            Timber.e("connection refused by host");
            setError(true);
        } else {
            mHandler.postDelayed(mStartErrorRunnable, 1000);
        }

        if (mMediaController != null) {
            mMediaController.show(0);
            mMediaController.setEnabled(false);
        }
    }

    public void playLive(Channel channel) {
        Timber.d("playLive" + channel);
        // A TV channel becomes LIVE_VIDEO and any other type becomes LIVE_RADIO. The program is
        // the guide's current program on that channel.
        final MediaPlayback playback = new MediaPlayback.Builder()
                .type(channel.type == Channel.ChannelType.TV ? MediaPlayback.Type.LIVE_VIDEO : MediaPlayback.Type.LIVE_RADIO)
                .channel(channel)
                .program(Data.getInstance().getProgramGuide().getCurrentProgramOnChannel(channel))
                .build();
        play(playback);
    }

    public void playTimeShift(final Program program, final int startSecond) {
        Timber.d("playTimeShift " + program + " " + startSecond);

        // stop() runs pause(), which saves the position or turns a live playback into a TS one
        // before the new request.
        stop();

        showProgress(true);

        final Api api = Api.getInstance(mContext);
        // The fetch runs on a new thread and its result comes back on the main thread. On success
        // a TS playback starting at startSecond is played. On failure the error view is shown, and
        // an ErrorResponseException message is also posted as a TimeShiftMsgEvent.
        api.getTimeShift(program)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timeShift -> {
                            final MediaPlayback scheduledPlayback = new MediaPlayback.Builder()
                                    .type(MediaPlayback.Type.TS)
                                    .channel(Data.getInstance().getChannel(program))
                                    .program(program)
                                    .timeShift(timeShift)
                                    .startPosition(startSecond)
                                    .build();
                            play(scheduledPlayback);
                        },
                        throwable -> {
                            setError(true);
                            if (throwable instanceof ErrorResponseException) {
                                BusProvider.getInstance().post(new TimeShiftMsgEvent(throwable.getMessage()));
                            }
                        });
    }

    public void playRecord(final Record record, final int startSecond) {
        Timber.d("playRecord " + record + " " + startSecond);

        stop();

        showProgress(true);

        final Api api = Api.getInstance(mContext);
        // Same flow as playTimeShift, but it builds a PVR playback using the record's event
        // program.
        api.getTimeShift(record)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timeShift -> {
                            final MediaPlayback scheduledPlayback = new MediaPlayback.Builder()
                                    .type(MediaPlayback.Type.PVR)
                                    .channel(Data.getInstance().getChannel(record))
                                    .program(record.eventProgram)
                                    .timeShift(timeShift)
                                    .startPosition(startSecond)
                                    .build();
                            play(scheduledPlayback);
                        },
                        throwable -> {
                            setError(true);
                            if (throwable instanceof ErrorResponseException) {
                                BusProvider.getInstance().post(new TimeShiftMsgEvent(throwable.getMessage()));
                            }
                        });
    }

    /**
     * Only pauses: the stored playback is kept for start(), unlike stopPlayback.
     */
    public void stop() {
        pause();
    }

    @Override
    public void switchRatio() {
        mPlayer.toggleAspectRatio();
    }

    @Override
    public void start() {
        Timber.d("start");

        // Both halves require a stored playback: the player must be paused or idle.
        if (mPlayback != null && mPlayer.isPaused() || mPlayer.isIdle() && mPlayback != null) {
            mHandler.removeCallbacks(mMobileDataRunnable);
            mHandler.postDelayed(mMobileDataRunnable, MOBILE_DATA_DELAY);
            setKeepScreenOn(true);
            // A fetched timeshift is replayed directly. A playback without one, such as a paused
            // live stream, or any playback after a quality change, is fetched again from its
            // program and start position.
            if (mPlayback.getTimeShift() != null && !mStreamQualityChanged) {
                Timber.d("start timeshift");
                play(mPlayback);
            } else {
                Timber.d("start startover");
                playTimeShift(mPlayback.getProgram(), mPlayback.getStartPosition());

                if (mStreamQualityChanged) {
                    mStreamQualityChanged = false;
                }
            }
            attachMediaController();
            // Posted after playTimeShift's own pause event, so listeners end with the playing
            // state.
            BusProvider.getInstance().post(new VideoPlayingEvent(true));
        }
    }

    @Override
    public void pause() {
        Timber.d("pause");

        mHandler.removeCallbacks(mMobileDataRunnable);
        mHandler.removeCallbacks(mStartErrorRunnable);
        setKeepScreenOn(false);
        // Nothing is saved unless the player is playing.
        if (mPlayer.isPlaying() && mPlayback != null) {
            if (isLive(mPlayback.getType())) {
                // Live playback becomes a TS playback of the same program with no timeShift, so
                // start() will fetch it. For example, position 120000 ms with timeshiftBeforeEvent
                // 300 gives start second 420.
                mPlayback = new MediaPlayback.Builder()
                        .type(MediaPlayback.Type.TS)
                        .channel(mPlayback.getChannel())
                        .program(mPlayback.getProgram())
                        .startPosition(getCurrentPosition() / 1000 + mPlayback.getChannel().timeshiftBeforeEvent)
                        .build();
            } else {
                // Timeshift and recordings keep their playback and save the position in seconds.
                mPlayback.setStartPosition(getCurrentPosition() / 1000);
            }
            mPlayer.pause();
            if (mMediaController != null) {
                mMediaController.updatePausePlay();
            }
        }

        // Posted even when nothing was playing.
        BusProvider.getInstance().post(new VideoPlayingEvent(false));
    }

    @Override
    public int getDuration() {
        return mPlayback != null ? mPlayback.getDuration() : 0;
    }

    @Override
    public void seekTo(final int msec) {
        Timber.d("seekTo " + msec);

        if (mPlayback != null && mPlayer.isPlaying()) {
            if (isLive(mPlayback.getType())) {
                // Seeking in live playback switches to a timeshift of the current program at msec
                // / 1000 seconds plus timeshiftBeforeEvent, as in pause(). Seeks are ignored while
                // not playing.
                playTimeShift(mPlayback.getProgram(), msec / 1000 + mPlayback.getChannel().timeshiftBeforeEvent);
            } else {
                // The player is re-chosen from the URL, then the ms value is passed to it
                // unchanged.
                assurePlayer(mPlayback);
                mPlayer.seekTo(msec);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        final boolean isPlaying = mPlayer.isPlaying();
        Timber.d("isPlaying " + isPlaying);
        return isPlaying;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        Timber.d("canPause " + (mPlayback != null ? mPlayback.getProgram() : "neni playback"));

        // Pausing, and both seek directions below, are allowed only when the playback has a
        // program whose availability is not NONE.
        boolean canPause = false;
        if (mPlayback != null) {
            final Program program = mPlayback.getProgram();
            if (program != null && program.availability != Program.Availability.NONE) {
                canPause = true;
            }
        }
        Timber.d("canPause " + canPause);
        return canPause;
    }

    @Override
    public boolean canSeekBackward() {
        return canPause();
    }

    @Override
    public boolean canSeekForward() {
        return canPause();
    }

    @Override
    public boolean hasTimeShift() {
        return mPlayback != null && mPlayback.getTimeShift() != null;
    }

    @Override
    public MediaPlayback getCurrentPlayback() {
        return mPlayback;
    }

    @Override
    public int getCurrentPosition() {
        int pos = 0;
        if (mPlayback != null) {
            // While playing, the playback maps the player's position; otherwise the saved start
            // position is returned in ms, so 75 gives 75000. The result is 0 without a playback.
            if (mPlayer.isPlaying()) {
                pos = mPlayback.getCurrentPosition(mPlayer.getPosition());
            } else {
                pos = mPlayback.getStartPosition() * 1000;
            }
        } else {
            Timber.d("pozice fail");
        }
        return pos;
    }

    @Override
    public int getSecondaryPosition() {
        return mPlayback != null ? mPlayback.getSecondaryPosition() : 0;
    }

    @Override
    public void selectAudioTrack(int index) {
        mPlayer.selectAudioTrack(index);

        // Live playbacks are restarted through play() after the switch; timeshift and recordings
        // are not.
        if (mPlayback != null && isLive(mPlayback.getType())) {
            play(mPlayback);
        }
    }

    @Override
    public int getSelectedAudioTrack() {
        return mPlayer.getSelectedAudioTrack();
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public List<Locale> listAudioTracks() {
        // Returns the channel's language list, which onPrepared treats as possibly null.
        return mPlayback != null ? mPlayback.getChannel().languages : Collections.emptyList();
    }

    private boolean isLive(MediaPlayback.Type type) {
        return type == MediaPlayback.Type.LIVE_VIDEO || type == MediaPlayback.Type.LIVE_RADIO;
    }

    /**
     * Hides the system UI while playing if the app UI is not visible
     */
    public void toggleMediaControlsVisiblity() {
        Timber.d("toggleMediaControlsVisiblity");
        // Acts only with a decor view, a playing or paused player and the app UI hidden. Below
        // Jelly Bean it posts a visibility event first. The flags hide the navigation and status
        // bars while keeping the layout stable.
        if (mDecorView != null && isInPlaybackState() && !VisibilityController.getInstance().isUiVisible()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                BusProvider.getInstance().post(new UiVisibilityChangeEvent());
            }
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            mDecorView.setSystemUiVisibility(uiOptions);
        }
    }

    public boolean isInPlaybackState() {
        // Paused counts as a playback state here, unlike isPlaying().
        return mPlayer.isPlaying() || mPlayer.isPaused();
    }

    public void setDecorView(View decorView) {
        mDecorView = decorView;
    }

    public void setErrorTextView(TextView errorText) {
    }

    ///////////////////
    // Private stuff //
    ///////////////////

    private void showProgress(final boolean show) {
        Timber.d("showProgress " + show);
        mProgressBar.setVisibility(!show ? GONE : VISIBLE);
    }

    private void showRadio(final Channel channel) {
        mRadioBackground.setVisibility(VISIBLE);
        // The logo is loaded into the icon scaled to the square streamview_radio_logo dimension.
        Picasso.with(mContext).load(channel.logoUrl)
                .resizeDimen(R.dimen.streamview_radio_logo, R.dimen.streamview_radio_logo)
                .centerInside()
                .into(mRadioIcon);
    }

    private void hideRadio() {
        mRadioBackground.setVisibility(GONE);
        // Any pending logo load into the icon is cancelled along with hiding the overlay.
        Picasso.with(mContext).cancelRequest(mRadioIcon);
    }

    private Runnable mStartErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // Replays the stored playback only while the player reports an error, and does not
            // repost itself. play() and onError re-arm it.
            if (mPlayer.isError()) {
                play(mPlayback);
            }
        }
    };

    private void setError(final boolean isError) {
        // Showing the error also hides the progress bar and the radio overlay. Clearing it only
        // hides the error text.
        if (isError) {
            showProgress(false);
            hideRadio();
            mErrorView.setVisibility(VISIBLE);
        } else {
            mErrorView.setVisibility(GONE);
        }
    }
    public boolean isPaused() {
        return mPlayer.isPaused();
    }
    public boolean isError() {
        return mPlayer.isError();
    }
    public void release(boolean release) {
        mPlayer.release(release);
    }
    public void stopPlayback() {
        // Stops the current player but leaves mPlayback unchanged.
        mPlayer.stop();
    }

    public void unregisterDrm() {
    }
    public void schedulePlayback(MediaPlayback playback) {
        // A TS playback without fetched timeshift data, like the one pause() builds from live, is
        // fetched first. Any other playback plays directly.
        if (playback.getType() == MediaPlayback.Type.TS && playback.getTimeShift() == null) {
            playTimeShift(playback.getProgram(), playback.getStartPosition());
        } else {
            play(playback);
        }
    }
    private void assurePlayer(MediaPlayback playback) {
        Timber.d("assurePlayer");
        if (playback != null) {
            String url = playback.getPlaybackUrl();
            // A URL containing "m3u8" selects the HLS player, and any other URL, including null,
            // selects the progressive one. A null playback leaves the current player in place.
            if (url != null && url.contains("m3u8")) {
                Timber.d("assurePlayer - HLS");
                mPlayer = mHlsPlayer;
            } else {
                Timber.d("assurePlayer - progressive");
                mPlayer = mProgressivePlayer;
            }
        }
    }

    public void setStreamQualityChanged() {
        mStreamQualityChanged = true;
    }
}
