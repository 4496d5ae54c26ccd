package cz.garrolix.android.core.media.player;

import android.net.Uri;

/**
 * Player of a stream behind the media controller: playback, seeking, state queries,
 * aspect ratio and audio track choice, with listeners for prepared, completion and error.
 */
public interface ModernPlayer {

    interface OnPreparedListener {
        void onPrepared(ModernPlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(ModernPlayer player);
    }

    interface OnErrorListener {
        void onError(ModernPlayer player, int errorCode);
    }

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    /**
     * Starts playing the uri from startMs. channelChanged is true when the stream belongs to
     * another channel than the previous one.
     */
    void play(Uri uri, int startMs, boolean channelChanged);

    void pause();

    void stop();

    /**
     * Releases the engine; clearTargetState also returns the target state to idle.
     */
    void release(boolean clearTargetState);

    void seekTo(int msec);

    /**
     * Position in the stream in milliseconds.
     */
    int getPosition();

    boolean isPlaying();

    boolean isPaused();

    boolean isIdle();

    boolean isError();

    void toggleAspectRatio();

    void selectAudioTrack(int index);

    int getSelectedAudioTrack();
}
