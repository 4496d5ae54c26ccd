package cz.garrolix.android.core.media.player;

import android.net.Uri;

/**
 * Player for progressive (non-HLS) URLs, built on the HLS player's engine and listeners.
 * The start position is already in the URL ({@code &position=} seconds), so the stream is not
 * sought to startMs again; the reported position counts from that start, and seeking
 * re-requests the URL with the new position.
 */
public class ProgressivePlayer implements ModernPlayer {

    private final ModernPlayer mPlayer;
    private Uri mUri;
    private int mStartMs;

    public ProgressivePlayer(ModernPlayer player) {
        mPlayer = player;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener);
    }

    @Override
    public void play(Uri uri, int startMs, boolean channelChanged) {
        mUri = uri;
        mStartMs = startMs;
        mPlayer.play(uri, 0, channelChanged);
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void release(boolean clearTargetState) {
        mPlayer.release(clearTargetState);
    }

    @Override
    public void seekTo(int msec) {
        if (mUri == null) {
            return;
        }
        // e.g. "...?id=5&position=120" seeking to 300000 ms becomes "...?id=5&position=300"
        final String url = mUri.toString();
        final String position = "position=" + msec / 1000;
        final String newUrl = url.matches(".*[?&]position=[^&]*.*")
                ? url.replaceFirst("([?&])position=[^&]*", "$1" + position)
                : url + (url.contains("?") ? "&" : "?") + position;
        play(Uri.parse(newUrl), msec / 1000 * 1000, false);
    }

    @Override
    public int getPosition() {
        return mStartMs + mPlayer.getPosition();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return mPlayer.isPaused();
    }

    @Override
    public boolean isIdle() {
        return mPlayer.isIdle();
    }

    @Override
    public boolean isError() {
        return mPlayer.isError();
    }

    @Override
    public void toggleAspectRatio() {
        mPlayer.toggleAspectRatio();
    }

    @Override
    public void selectAudioTrack(int index) {
        mPlayer.selectAudioTrack(index);
    }

    @Override
    public int getSelectedAudioTrack() {
        return mPlayer.getSelectedAudioTrack();
    }
}
