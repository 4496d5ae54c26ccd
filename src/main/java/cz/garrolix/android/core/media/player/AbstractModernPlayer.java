package cz.garrolix.android.core.media.player;

import android.content.Context;
import android.net.Uri;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class AbstractModernPlayer implements ModernPlayer {

    /**
     * SOURCE retention drops this marker after compiling; the state fields stay plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PlayerState {}
    // all possible internal states
    protected static final int STATE_ERROR = -1;
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_PREPARING = 1;
    protected static final int STATE_PREPARED = 2;
    protected static final int STATE_PLAYING = 3;
    protected static final int STATE_PAUSED = 4;
    protected static final int STATE_PLAYBACK_COMPLETED = 5;

    protected Context mAppContext;
    protected Uri mUri;

    protected int mVideoWidth;
    protected int mVideoHeight;

    @PlayerState
    protected int mCurrentState = STATE_IDLE;
    @PlayerState
    protected int mTargetState = STATE_IDLE;

    protected int mSeekWhenPrepared;
    protected int mVideoRotationDegree;

    protected int mSurfaceWidth;
    protected int mSurfaceHeight;

    protected abstract boolean playerNotNull();

    public AbstractModernPlayer(Context context){
        // Keeping the application context means a passed-in Activity is not held by the player.
        mAppContext = context.getApplicationContext();

        // initialize attributes
        mVideoWidth = 0;
        mVideoHeight = 0;
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    /**
     * Returns true if player is in paused state.
     * Targeted state can be paused and current not. If player try to prepare.
     * For external state managing use both isPaused() and isPlaying()
     * @return true if paused only in two cases.
     * 1. player is properly paused and stay after buffering to pause.
     * 2. targeted state changed to paused (or we want pause player)
     */
    @Override
    public boolean isPaused() {
        // Reads the target state, so a pause requested during preparing already counts.
        return mTargetState == STATE_PAUSED;
    }

    @Override
    public boolean isPlaying() {
        // Unlike the other checks, this reads the current state and needs a live player.
        return playerNotNull() && mCurrentState == STATE_PLAYING;
    }

    @Override
    public boolean isIdle() {
        return mTargetState == STATE_IDLE;
    }

    @Override
    public boolean isError() {
        return mTargetState == STATE_ERROR;
    }

    protected void onCompletition(){
        // Both states are set so checks reading the target state stop reporting the old one.
        mCurrentState = STATE_PLAYBACK_COMPLETED;
        mTargetState = STATE_PLAYBACK_COMPLETED;
    }

    protected void onError(){
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
    }

}
