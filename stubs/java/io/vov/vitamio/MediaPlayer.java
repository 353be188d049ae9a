// Stand-in for the Vitamio player library's MediaPlayer (io.vov.vitamio): the platform's
// android.media.MediaPlayer with Vitamio's listener interfaces, which widget.AudioPlayer reports
// through.
package io.vov.vitamio;

/**
 * Extends the platform player here; Vitamio's own MediaPlayer does not.
 */
public class MediaPlayer extends android.media.MediaPlayer {
	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}
}
