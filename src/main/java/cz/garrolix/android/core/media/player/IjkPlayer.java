/*
 * Plays a stream through android.media.MediaPlayer onto a SurfaceView that the constructor puts
 * beneath the layout's other children. play records the URI and start offset, then openVideo drops
 * any previous engine and prepares a new one asynchronously. The engine's callbacks move the
 * inherited state fields, apply the pending seek, aspect ratio and audio track, and forward to the
 * outside listeners. Each callback first checks that it comes from the current engine, so late
 * events from a replaced engine change nothing. The surface callbacks attach or detach the display
 * whenever the surface comes and goes, whether or not an engine exists yet.
 */
package cz.garrolix.android.core.media.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import timber.log.Timber;

/**
 * HLS player. The native ijk engine is not available here, so this plays through the
 * platform's android.media.MediaPlayer on a SurfaceView added to the given layout at index 0,
 * under the overlays. Keeps the state fields of AbstractModernPlayer, seeks to the start
 * position once prepared and reports prepared, completion and error to the listeners.
 */
public class IjkPlayer extends AbstractModernPlayer {

    // aspect ratio modes cycled by toggleAspectRatio
    private static final int RATIO_FIT = 0;
    private static final int RATIO_FILL = 1;
    private static final int RATIO_16_9 = 2;
    private static final int RATIO_4_3 = 3;
    private static final int RATIO_COUNT = 4;

    private final FrameLayout mLayout;
    private final SurfaceView mSurfaceView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    private int mSelectedAudioTrack = 0;
    private int mRatio = RATIO_FIT;

    public IjkPlayer(Context context, FrameLayout layout) {
        super(context);
        mLayout = layout;
        mSurfaceView = new SurfaceView(layout.getContext());
        mSurfaceView.getHolder().addCallback(mSHCallback);
        layout.addView(mSurfaceView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Only a real size change resizes the surface; the work is posted so the new layout params
        // are set after the current layout pass rather than inside it.
        layout.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                v.post(this::applyAspectRatio);
            }
        });
    }

    @Override
    protected boolean playerNotNull() {
        return mMediaPlayer != null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void play(Uri uri, int startMs, boolean channelChanged) {
        mUri = uri;
        mSeekWhenPrepared = startMs;
        if (channelChanged) {
            // the track list belongs to the channel
            mSelectedAudioTrack = 0;
        }
        openVideo();
    }

    private void openVideo() {
        if (mUri == null) {
            return;
        }
        // release(false) keeps mTargetState; the old engine is dropped first, so its pending
        // callbacks fail the mp != mMediaPlayer checks.
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mAppContext, mUri);
            // Without a surface yet, surfaceCreated attaches the display later.
            if (mSurfaceHolder != null) {
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // The preparing state keeps isInPlaybackState false, so seekTo and selectAudioTrack
            // only store their values until onPrepared applies them.
            mCurrentState = STATE_PREPARING;
            mTargetState = STATE_PLAYING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Timber.w(e, "Unable to open content: " + mUri);
            // reported after play() returns, as the engine reports its own errors
            final MediaPlayer failed = mMediaPlayer;
            mHandler.post(() -> mErrorListener.onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        }
    }

    private final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mMediaPlayer) {
                return;
            }
            mCurrentState = STATE_PREPARED;
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            applyAspectRatio();
            applyAudioTrack();
            // The stored offset is applied before start, e.g. play(uri, 90000, ...) starts at 90
            // s; it is cleared so a later prepare does not jump back.
            if (mSeekWhenPrepared != 0) {
                mp.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            // A pause during preparing set the target to paused, so the engine is prepared but not
            // started.
            if (mTargetState == STATE_PLAYING) {
                mp.start();
                mCurrentState = STATE_PLAYING;
            }
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(IjkPlayer.this);
            }
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = (mp, width, height) -> {
        mVideoWidth = width;
        mVideoHeight = height;
        applyAspectRatio();
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mMediaPlayer) {
                return;
            }
            onCompletition();
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(IjkPlayer.this);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != mMediaPlayer) {
                return true;
            }
            Timber.d("Error: " + what + "," + extra);
            IjkPlayer.this.onError();
            if (mOnErrorListener != null) {
                // the extra code tells more (e.g. MEDIA_ERROR_IO) than what
                mOnErrorListener.onError(IjkPlayer.this, extra != 0 ? extra : what);
            }
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    private final SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Only the size is recorded here; the display itself is attached in surfaceCreated.
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(null);
            }
        }
    };

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public void stop() {
        if (isInPlaybackState()) {
            mMediaPlayer.stop();
        }
        // Clearing the target state means a later prepare of this engine is not expected; play
        // must be called again.
        release(true);
    }

    @Override
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // reset before release returns the engine to idle so release runs from a known state.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public int getPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Cycles fit (keep the video's ratio), fill, 16:9 and 4:3 by resizing the surface.
     */
    @Override
    public void toggleAspectRatio() {
        // With four modes the index wraps, e.g. from 4:3 (3) back to fit (0).
        mRatio = (mRatio + 1) % RATIO_COUNT;
        applyAspectRatio();
    }

    private void applyAspectRatio() {
        final int width = mLayout.getWidth();
        final int height = mLayout.getHeight();
        float ratio;
        switch (mRatio) {
            case RATIO_16_9:
                ratio = 16f / 9f;
                break;
            case RATIO_4_3:
                ratio = 4f / 3f;
                break;
            case RATIO_FIT:
                // Until the engine reports a video size the ratio stays 0, which falls back to
                // filling the layout.
                ratio = mVideoWidth > 0 && mVideoHeight > 0 ? (float) mVideoWidth / mVideoHeight : 0;
                break;
            default:
                ratio = 0;
        }
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        if (ratio <= 0 || width <= 0 || height <= 0) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        } else if (width > height * ratio) {
            lp.width = Math.round(height * ratio);
            lp.height = height;
        } else {
            lp.width = width;
            lp.height = Math.round(width / ratio);
        }
        mSurfaceView.setLayoutParams(lp);
    }

    /**
     * index counts the stream's audio tracks only.
     */
    @Override
    public void selectAudioTrack(int index) {
        // Stored even when not playing, so onPrepared applies it to the next engine; play resets
        // it to 0 on a channel change.
        mSelectedAudioTrack = index;
        if (isInPlaybackState()) {
            applyAudioTrack();
        }
    }

    private void applyAudioTrack() {
        // the engine starts on the first audio track
        if (mSelectedAudioTrack <= 0) {
            return;
        }
        try {
            final MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
            int audioIndex = 0;
            // Non-audio tracks are skipped when counting, e.g. tracks [video, audio, text, audio]
            // with index 1 select engine track 3; an index past the last audio track selects
            // nothing.
            for (int i = 0; tracks != null && i < tracks.length; i++) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    if (audioIndex == mSelectedAudioTrack) {
                        mMediaPlayer.selectTrack(i);
                        return;
                    }
                    audioIndex++;
                }
            }
        } catch (RuntimeException e) {
            Timber.w(e, "audio track " + mSelectedAudioTrack + " not selected");
        }
    }

    @Override
    public int getSelectedAudioTrack() {
        return mSelectedAudioTrack;
    }
}
