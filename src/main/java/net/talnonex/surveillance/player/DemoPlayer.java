/*
 * Wraps one platform MediaPlayer at a time behind a small state machine that a video screen
 * drives. prepare builds a fresh MediaPlayer, lets the HlsRendererBuilder set its data source and
 * loads it asynchronously. onPrepared then moves to ready and applies the wanted play or pause,
 * completion moves to ended, and errors release the player and return to idle. The surface and
 * playWhenReady survive across prepares and are reapplied to each new MediaPlayer. The
 * MediaPlayerControl view lets a MediaController act on the same state.
 */
package net.talnonex.surveillance.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.MediaController;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the stream that its HlsRendererBuilder gives, on the platform's MediaPlayer, and tells
 * its listeners of the playback state (3 buffering, 4 ready, 5 ended), errors and video sizes.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);
		void onError(Exception e);
		void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
	}

	public static final int STATE_IDLE = 1;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	private final HlsRendererBuilder rendererBuilder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write lets listeners be added while a report loop is running without disturbing that
	 * loop.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/**
	 * The wanted play state is kept even before the player is ready, so onPrepared can apply it.
	 */
	private boolean playWhenReady;
	private int state = STATE_IDLE;

	public DemoPlayer(HlsRendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts loading the stream, dropping whatever an earlier prepare loaded.
	 */
	public void prepare() {
		// Releasing first means at most one MediaPlayer is held at a time.
		releaseMediaPlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		try {
			rendererBuilder.buildRenderers(mediaPlayer);
			// A surface set before prepare is applied here; it may still be null.
			mediaPlayer.setSurface(surface);
			mediaPlayer.prepareAsync();
			// Only buffering is reported here; ready follows later, from onPrepared.
			reportState(STATE_BUFFERING);
		} catch (final Exception e) {
			// Reported from the main looper, as the player's other events are, once the caller
			// is done with this call.
			releaseMediaPlayer();
			mainHandler.post(new Runnable() {
				public void run() {
					reportError(e);
				}
			});
		}
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
		if (mediaPlayer != null)
			mediaPlayer.setSurface(surface);
	}

	public void blockingClearSurface() {
		setSurface(null);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		// Before the ready state only the flag changes, and onPrepared applies it later.
		if (mediaPlayer != null && state == STATE_READY) {
			if (playWhenReady)
				mediaPlayer.start();
			else
				mediaPlayer.pause();
		}
	}

	public void release() {
		releaseMediaPlayer();
		surface = null;
		listeners.clear();
	}

	public MediaController.MediaPlayerControl getPlayerControl() {
		return new MediaController.MediaPlayerControl() {
			public void start() { setPlayWhenReady(true); }
			public void pause() { setPlayWhenReady(false); }
			// Outside the ready state these answer 0 or false, so a MediaController polling early
			// never touches an unprepared or released MediaPlayer.
			public int getDuration() { return state == STATE_READY ? mediaPlayer.getDuration() : 0; }
			public int getCurrentPosition() { return state == STATE_READY ? mediaPlayer.getCurrentPosition() : 0; }
			public void seekTo(int pos) { if (state == STATE_READY) mediaPlayer.seekTo(pos); }
			public boolean isPlaying() { return state == STATE_READY && mediaPlayer.isPlaying(); }
			// Buffer progress is not tracked, so 0 is always reported.
			public int getBufferPercentage() { return 0; }
			public boolean canPause() { return true; }
			public boolean canSeekBackward() { return true; }
			public boolean canSeekForward() { return true; }
			public int getAudioSessionId() { return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId(); }
		};
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		reportState(STATE_READY);
		// Reapplying the stored flag starts playback if play was asked for during loading.
		setPlayWhenReady(playWhenReady);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		reportState(STATE_ENDED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releaseMediaPlayer();
		reportError(new Exception("MediaPlayer error " + what + ", " + extra));
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		for (Listener listener : listeners)
			listener.onVideoSizeChanged(width, height, 1f);
	}

	private void reportState(int newState) {
		state = newState;
		for (Listener listener : listeners)
			listener.onStateChanged(playWhenReady, newState);
	}

	private void reportError(Exception e) {
		// After an error the state is idle, and only a new prepare can play again.
		state = STATE_IDLE;
		for (Listener listener : listeners)
			listener.onError(e);
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The state is set to idle even when no player was held.
		state = STATE_IDLE;
	}
}
