package com.pelrario.fishinphone.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.pelrario.fishinphone.talkingfish.FishPlayer;

public class LoopingAudioPlayer {
	private MediaPlayer player;
	private boolean isPlaying = false;
	private boolean loopRequested = false;
	private final String logTag = "KM";

	public LoopingAudioPlayer(Context context, int rsid) {
		player = MediaPlayer.create(context, rsid);
		// Both channels get the same value.
		player.setVolume(1000.0f, 1000.0f);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A completed player is no longer playing. It is restarted here only while looping
				// is requested, and then it is playing again.
				isPlaying = false;
				if (loopRequested) {
					isPlaying = true;
					mp.start();
				} 
				else{
                    FishPlayer.danceFinished=false;
                }
			}
		});
	}

	/**
	 * The isPlaying guard keeps repeated calls from restarting playback.
	 */
	public synchronized void play() {
		if (!isPlaying)
			if (player != null) {
				isPlaying = true;
				player.start();
			}
	}

	public synchronized void pause() {
		if (isPlaying)
			if (player != null) {
				isPlaying = false;
				player.pause();
			}
	}

	/**
	 * Uses pause rather than MediaPlayer.stop, so play can start again without preparing. Clearing
	 * loopRequested first stops the completion listener from restarting playback. A paused player
	 * never completes, so danceFinished is cleared here as completion would.
	 */
	public synchronized void stop() {
		try {
			loopRequested = false;
			FishPlayer.danceFinished = false;
			if (isPlaying) {
				isPlaying = false;
				player.pause();
			}
		} catch (Exception e) {
			Log.v(logTag, "Audio Stop failed", e);
		}
	}

	/**
	 * Starts even if already playing, and marks looping so completion restarts it.
	 */
	public synchronized void playLooping() {
		loopRequested = true;
		isPlaying = true;
		player.start();
	}

	public synchronized void release() {
		player.release();
	}
}
