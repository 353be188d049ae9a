// Stand-in for the Vitamio player library's AudioPlayer (io.vov.vitamio.widget): plays a stream
// with android.media.MediaPlayer (Robolectric's in tests) and reports prepared, buffering,
// completion, error and info through the Vitamio listeners.
package io.vov.vitamio.widget;

import android.content.Context;

import io.vov.vitamio.MediaPlayer;

/**
 * Each setVideoPath call releases the current MediaPlayer, opens a new one and forwards its
 * prepared, buffering, completion, error and info callbacks to whichever listeners are set when
 * they fire, passing that player. The prepared and error flags gate start, pause and isPlaying, so
 * start does nothing until preparation finishes. A failed open goes to the error listener with
 * MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO.
 */
public class AudioPlayer {
	private MediaPlayer player;
	private boolean prepared;
	private boolean error;
	private int videoQuality;
	private MediaPlayer.OnPreparedListener onPrepared;
	private MediaPlayer.OnBufferingUpdateListener onBuffering;
	private MediaPlayer.OnCompletionListener onCompletion;
	private MediaPlayer.OnErrorListener onError;
	private MediaPlayer.OnInfoListener onInfo;

	public AudioPlayer(Context context) {
	}

	public void setVideoQuality(int quality) {
		videoQuality = quality;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPrepared = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		onBuffering = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletion = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onError = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		onInfo = l;
	}

	/** Opens the stream and prepares it in the background; onPrepared tells when it can start. */
	public void setVideoPath(String path) {
		stopPlayback();
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		error = false;
		mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer p) {
				prepared = true;
				if (onPrepared != null) {
					onPrepared.onPrepared(mp);
				}
			}
		});
		mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(android.media.MediaPlayer p, int percent) {
				if (onBuffering != null) {
					onBuffering.onBufferingUpdate(mp, percent);
				}
			}
		});
		mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer p) {
				if (onCompletion != null) {
					onCompletion.onCompletion(mp);
				}
			}
		});
		mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer p, int what, int extra) {
				return reportError(mp, what, extra);
			}
		});
		mp.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(android.media.MediaPlayer p, int what, int extra) {
				return onInfo != null && onInfo.onInfo(mp, what, extra);
			}
		});
		try {
			mp.setDataSource(path);
			mp.prepareAsync();
		} catch (Exception e) {
			reportError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private boolean reportError(MediaPlayer mp, int what, int extra) {
		error = true;
		prepared = false;
		return onError != null && onError.onError(mp, what, extra);
	}

	/** Starts a prepared stream; before that, onPrepared is the moment to start. */
	public void start() {
		if (player != null && prepared && !error) {
			player.start();
		}
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
		}
	}

	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	public boolean isPlaying() {
		return player != null && prepared && player.isPlaying();
	}

	public boolean isInErrorState() {
		return error;
	}
}
