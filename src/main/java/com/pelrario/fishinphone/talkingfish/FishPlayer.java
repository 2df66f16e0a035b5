/*
 * Runs an interactive fish screen that listens through the microphone and plays each stretch of
 * speech back at double speed while showing talking frames. A tap plays a hurt animation and a
 * sound, a hard shake starts a looping dance, and ten idle seconds show a bored frame. Boolean
 * flags such as talking, recording, hurt, dancing, bored and loading form shared state that is
 * written by timer tasks, the sensor callback, touch handling and background recording and
 * playback tasks. A main-thread Handler draws the fish from those flags whenever it gets a
 * message. onStart loads the frames, and loading them starts the first recording task, which hands
 * off to playback, and playback starts recording again.
 */
package com.pelrario.fishinphone.talkingfish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dexati.adclient.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelrario.fishinphone.R;
import com.pelrario.fishinphone.audio.LoopingAudioPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own accelerometer listener, registered in onStart and removed in onStop, so shakes
 * are only seen between those calls.
 */
public class FishPlayer extends Activity implements SensorEventListener {

	private ImageView fishView;
	
	/**
	 * IdleCheckTask cycles this through boredIds and copies it into frameIndex to choose the bored
	 * frame.
	 */
	private int idleIndex = 0;
	private boolean active = true;
	/**
	 * Set by onStart so that the next handler message makes the view visible again, undoing the
	 * GONE set in onStop, and draws the idle frame.
	 */
	private boolean redraw = false;

	//  Hurt,Idle,Talk,Dance,Listen1,Bored
	private Bitmap[] talkFrames, hurtFrames, danceFrames,boredFrames;
	private Bitmap idleFrame, listenFrame;
	private LoopingAudioPlayer danceSound;
	private Timer animTimer;
	/**
	 * Set once when the class is loaded; recordSound ignores the microphone until one second has
	 * passed since then.
	 */
	public static long startTime = System.currentTimeMillis();
	/**
	 * Set by DanceTask when a dance ends; while it is true, recordSound sleeps instead of reading
	 * the microphone.
	 */
	public static boolean danceFinished = false;
	
	//Fish skin
	public static int skin=1;

	
	
	//Shake
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * The prev values hold the last sampled accelerometer reading, which the next sample at least
	 * 100 ms later is compared against.
	 */
	private float prevX,prevY,prevZ,currentX,currentY,currentZ,shakeForce;
	
	private int[] talkIds = null;
	private int[] hurtIds = null;
	private int[] danceIds = null;
	private int[] boredIds = null;

	/**
	 * Stays true from onStart until LoadFramesTask has decoded every frame; until then touches and
	 * shakes are ignored, the handler only handles redraw, and IdleCheckTask keeps resetting the
	 * idle clock.
	 */
	private boolean loading = true;
	/**
	 * All animations share this index, and it is read as an index into whichever frame array is
	 * active; each trigger sets it to 0 before its task advances it.
	 */
	private int frameIndex = 0;
	private int danceLoops = 0;

	// Behavior state
	private boolean talking = false;
	private boolean resetRequested = false;
	private boolean hurt = false;
	private boolean dancing = false;
	private boolean bored = false;
	private boolean recording = false;
	private boolean resetView = false;

	// Timing
	private long lastActionTime = System.currentTimeMillis();

	// Modes
	private final int modeIdle = 0;
	private final int modeListening = 1;
	private final int modeTalking = 2;
	private Handler uiHandler = null;
	/**
	 * Starting at -1 makes the first event pass the 100 ms gate, and the huge diffTime keeps that
	 * first shakeForce near zero, so it cannot start a dance.
	 */
	private long lastSensorTime = -1;
	private long sensorTime = -1;

	// Recording/playback buffers
	private File recordFile;
	private int sampleRate = 11025;
	/**
	 * 22050 Hz is twice the 11025 Hz recording rate, so the recorded samples play back twice as
	 * fast and an octave higher.
	 */
	private int playbackRate = sampleRate * 2;
	private int playbackChannels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int playbackFormat = AudioFormat.ENCODING_PCM_16BIT;
	private boolean keepListening = false;
	/**
	 * Used for the WAV byte rate: 11025 × 16 × 1 / 8 = 22050 bytes per second.
	 */
	private final int pcmBits = 16;

	/**
	 * Subclasses can override this to supply a different looping player for the dance and ouch
	 * sounds.
	 */
	protected LoopingAudioPlayer createSound(int resId) {
		return new LoopingAudioPlayer(this, resId);
	}
	// Record state
	private int recordRate = 11025;
	private int recordChannel = AudioFormat.CHANNEL_IN_MONO;
	private int recordFormat = AudioFormat.ENCODING_PCM_16BIT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		/** Creating AdView Begin **/
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		/** Creating AdView End **/
		final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Flag 0 raises the music stream to its maximum without showing the system volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),0);
		fishView = (ImageView) findViewById(R.id.bottomRightView);

		try {
			// A single cache file is reused for every utterance: recordSound overwrites it, and
			// PlayTask streams it back.
			recordFile = File.createTempFile("recording", ".pcm",
					getCacheDir());
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);
		}

		// The Handler is created on the main thread, so messages sent from timer and background
		// threads are handled there. Messages carry no data, and the handler decides what to draw
		// only from the flags.
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (redraw) {
					if (fishView.getVisibility() != View.VISIBLE) {
						fishView.setVisibility(View.VISIBLE);
					}
					fishView.setImageBitmap(idleFrame);
					fishView.invalidate();
					redraw = false;
				}

				if (!loading) {
					Log.i("KM", "currentBottom =" + frameIndex
							+ ", talkingActive=" + talking + ", hurtActive="
							+ hurt
							+ ", danceActive= " + dancing
							+ " ,boredActive=" + bored + " ,recording="
							+ recording + ", reset=" + resetView);

					try {
						
						// The first true flag wins, in this order: talking, recording, bored,
						// hurt, dancing, resetView. For example, if both bored and talking are
						// set, the talk frames are shown.
						if (talking) {
							fishView.setImageBitmap(talkFrames[frameIndex]);
							fishView.invalidate();
						}
						else if (recording) {
							fishView.setImageBitmap(listenFrame);
							fishView.invalidate();
						}
						else if (bored) {
							fishView.setImageBitmap(boredFrames[frameIndex]);
							fishView.invalidate();
						} else if (hurt) {
							Log.i("KM", "Showing Hurt Animation");
							fishView.setImageBitmap(hurtFrames[frameIndex]);
							fishView.invalidate();
						}
						else if (dancing) {
							fishView.setImageBitmap(danceFrames[frameIndex]);
							fishView.invalidate();
						}
						else if (resetView) {
							fishView.setImageBitmap(idleFrame);
							fishView.invalidate();
							resetView = false;
						}
					} catch (Exception e) {
						// A drawing failure is logged and that frame is skipped; this covers a
						// shared frameIndex that is past the end of the array that is drawn next.
						e.printStackTrace();
					}
				}
			}
		};

		fishView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// A tap counts only when the fish is not talking, dancing, listening or loading;
				// returning true consumes it, and any other touch is passed on.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !talking
						&& !dancing && !recording
						&& !loading) {

					bored = false;
					hurt = true;
					frameIndex = 0;
					Log.i("KM", "Height =" + fishView.getHeight() + " Y="
							+ event.getY());
					// Each tap schedules a HurtTask on animTimer at 350 ms per frame; HurtTask
					// cancels itself after the last hurt frame.
					animTimer.schedule(new HurtTask(), new Date(),
							350);
					// A missing or failed ouch sound is ignored so the hurt animation still runs.
					try {
						ouchSound.play();
					} catch (Exception e) {
					}
					return true;
				}

				return false;
			}
		});

		try {
			danceSound = createSound(R.raw.dance);
		} catch (Throwable e) {
			Log.i("KM", "Error Creating Sounds", e);
		}
		try {
			ouchSound = createSound(R.raw.ouch);
		} catch (Throwable e) {
			Log.i("KM", "Error Creating Sounds", e);
		}

		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);  
		// The first accelerometer is used; if there is none, accelerometer stays null, onStart
		// skips registration, and shaking does nothing.
		List<Sensor>sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER); 
		if (sensorList.size() > 0) { 
		    accelerometer = sensorList.get(0); 
		} 
		if(AdManager.hasInterstitial(getApplication()))
			AdManager.showInterstitial(this);
	}
	private LoopingAudioPlayer ouchSound;
	private AdView adView = null;

	@Override
	public void onDestroy() {
		adView.destroy();
		// The sound players may be null if creating them failed, so each release has its own
		// catch.
		try {
			danceSound.release();
		} catch (Throwable e) {
		}
		try {
			ouchSound.release();
		} catch (Throwable e) {
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}
	
	@Override
	public void onBackPressed() {
		if (AdManager.hasInterstitial(getApplication()))
			AdManager.showInterstitial(this);
		
		super.onBackPressed();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor,int accuracy) { 
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		//Shake        
		if( event.sensor.getType()!=Sensor.TYPE_ACCELEROMETER || event.values.length<3){
			return;
		}
		// Shakes are ignored while frames load and while any other animation or listening is running.
		if(talking||hurt||recording||dancing||loading)
			return;

		sensorTime = System.currentTimeMillis();
		// Samples come at most every 100 ms, and other events in between are dropped without
		// updating prev.
		if((sensorTime - lastSensorTime)>100){
			long diffTime = (sensorTime - lastSensorTime); 
			lastSensorTime = sensorTime; 
			currentX = event.values[0]; 
			currentY = event.values[1]; 
			currentZ = event.values[2]; 
			// The change in the summed axes is divided by the elapsed milliseconds. Example: with
			// 125 ms elapsed and the sum moving from 9.8 to 30, 20.2 / 125 × 10000 ≈ 1616, which
			// is above 1300, so a dance starts.
			shakeForce = Math.abs(currentX+currentY+currentZ-prevX-prevY-prevZ)/diffTime* 10000; 
			if(shakeForce>1300){
				bored = false;
				frameIndex = 0;
				dancing = true;
				// DanceTask, which is already scheduled, picks up the dancing flag on its next
				// tick and steps the dance frames.
				danceSound.playLooping();
			}
			prevX = currentX; 
			prevY = currentY; 
			prevZ = currentZ; 
		} 
	}
	@Override 
	public void onStart() { 
		super.onStart(); 
		//Shake     
		redraw = true;
		loading = true;
		active = true;

		// All three tasks, and each tap's HurtTask, share one Timer, which onStop cancels: frame
		// stepping every 250 ms for idle/talk and dance, and the boredom check every second.
		animTimer = new Timer();
		animTimer.schedule(new IdleAnimTask(), new Date(), 250);
		animTimer.schedule(new DanceTask(), new Date(), 250);
		animTimer.schedule(new IdleCheckTask(), new Date(), 1000);

		//Shake
		if(accelerometer!=null){
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME); 
		}
		frameIndex = 0;
		// The frames are decoded off the main thread, and recording is started only once they are
		// ready.
		new LoadFramesTask().execute(new String[] {});

	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing active stops PlayTask's write loop, and clearing keepListening ends
		// recordSound's loop at its next check.
		this.active = false;
		this.keepListening = false;

		try {
			animTimer.cancel();
		} catch (Throwable e) {
		}

		//Shake
		try {
			sensorManager.unregisterListener(this);
		} catch (Throwable e) {
		}

		try {
			danceSound.pause();
		} catch (Throwable e) {
		}
		try {
			danceSound.stop();
		} catch (Throwable e) {
		}

		try {
			fishView.setVisibility(View.GONE);
		} catch (Throwable e) {
		}

		// The bitmaps are recycled here and decoded again by the LoadFramesTask of the next
		// onStart; each array has its own catch so one failure does not skip the others.
		idleFrame = null;

		try {
			for (int i = 0; i < talkFrames.length; i++) {
				talkFrames[i].recycle();
				talkFrames[i] = null;
			}
		} catch (Throwable e) {
		}
		try {
			for (int i = 0; i < hurtFrames.length; i++) {
				hurtFrames[i].recycle();
				hurtFrames[i] = null;
			}
		} catch (Throwable e) {
		}
		
		try {
			for (int i = 0; i < boredFrames.length; i++) {
				boredFrames[i].recycle();
				boredFrames[i] = null;
			}
		} catch (Throwable e) {
		}
		
		try {
			for (int i = 0; i < danceFrames.length; i++) {
				danceFrames[i].recycle();
				danceFrames[i] = null;
			}
		} catch (Throwable e) {
		}

		try {
			listenFrame.recycle();
			listenFrame = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Streams recordFile to an AudioTrack on a background thread and then starts a new RecordTask,
	 * both on success and on failure, so that listening and talking keep alternating.
	 */
	private class PlayTask extends AsyncTask<Void, Void, Void> {

		protected Void playRecording(final Void... unused) {
			Log.v("KM", "Talking start...");

			AudioTrack track = null;

			try {

				// The file is read in chunks of the track's minimum buffer size, and each chunk is
				// written to the streaming track as it is read.
				int size = AudioTrack.getMinBufferSize(playbackRate,
						playbackChannels, playbackFormat);
				byte[] data = new byte[size];

				DataInputStream dis = new DataInputStream(
						new BufferedInputStream(new FileInputStream(
								recordFile)));
				track = new AudioTrack(AudioManager.STREAM_MUSIC,
						playbackRate, playbackChannels, playbackFormat,
						size, AudioTrack.MODE_STREAM);

				track.play();

				// The loop ends at end of file or as soon as onStop clears active.
				while (dis.available() > 0 && active) {
					int read = dis.read(data);
					track.write(data, 0, read);
					Log.v("KM", "Talking still...");
				}
				try {
					dis.close();
				} catch (Exception e) {
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				// After the 100 ms pause, clearing talking ends the talk animation and resetView
				// asks the handler for the idle frame.
				talking = false;
				resetView = true;
			} catch (Throwable t) {
				Log.e("KM", "Playback Failed");
				// The fish stops talking, the track is freed and listening starts again.
				talking = false;
				resetView = true;
				if (track != null)
					track.release();
				new RecordTask().execute();
				return null;
			}

			try {
				track.stop();
				track.release();

				final RecordTask recordTask = new RecordTask();
				if (recordTask.getStatus() != AsyncTask.Status.RUNNING) {
					recordTask.execute();
				}
			}

			catch (Throwable t) {
			}
			return (null);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return playRecording(params);
		}
	}

	/**
	 * Runs recordSound on a background thread; any failure is logged and the task ends, and
	 * onRecordDone does nothing.
	 */
	private class RecordTask extends AsyncTask<Void, Void, Void> {

		@SuppressLint("NewApi")
		protected Void recordAudio(final Void... unused) {

			try {
				recordSound();

			} catch (Throwable t) {
				Log.e("KM", "Recording Failed:", t);
			}
			return (null);
		}

		protected void onRecordDone(Void result) {

		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			return recordAudio(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onRecordDone(result);
		}
	}

	private class HurtTask extends TimerTask {
		/**
		 * Each tick advances the frame and sends a redraw. frameIndex goes from 0 to 1 on the
		 * first tick, so display starts at the second entry. Example: for skin 1 there are 9 hurt
		 * entries, so indexes 1 to 8 are shown over about 2.8 s before the task cancels itself.
		 */
		public void run() {
			if (hurt && hurtFrames != null) {
				// Bottom animation
				frameIndex++;
				lastActionTime = System.currentTimeMillis();
				Log.v("KM", "Hurt:" + hurtFrames);
				if (hurt && frameIndex >= hurtFrames.length) {
					cancel();
					hurt = false;
					resetView = true;
				}

				uiHandler.sendMessage(uiHandler.obtainMessage());
			}

		}
	}

	private class DanceTask extends TimerTask {
		public void run() {
			// Every 250 ms while dancing, the frame advances and a loop is counted at each wrap.
			// Example: 5 frames × 9 loops = 45 ticks, about 11.25 s, after which the dance stops
			// along with its sound.
			if (dancing) {
				lastActionTime = System.currentTimeMillis();
				frameIndex++;
				if (frameIndex == danceIds.length) {
					frameIndex = 0;
					danceLoops++;
				}
				if (danceLoops >= 9) {
					dancing = false;
					danceLoops = 0;
					// danceFinished keeps recordSound in its sleeping branch until danceSound.stop
					// clears it.
					danceFinished = true;
					try {
						danceSound.pause();
					} catch (Throwable e) {
					}
					try {
						danceSound.stop();
					} catch (Throwable e) {
					}
					resetView = true;
				}

				uiHandler.sendMessage(uiHandler.obtainMessage());
			}
		}
	}

	private class IdleCheckTask extends TimerTask {

		/**
		 * Checked every second: any activity pushes lastActionTime forward, and 10 s with none
		 * sets bored, which stays set until a tap or a shake clears it.
		 */
		@Override
		public void run() {

			// Handle Bored state

			if (recording || loading
					|| talking || hurt || dancing) {
				lastActionTime = System.currentTimeMillis();
			}

			else if (System.currentTimeMillis() - lastActionTime >= 10000) {
				// Become Bored

				idleIndex++;
				// boredIds has one entry, so idleIndex and frameIndex stay 0 here.
				if (idleIndex == boredIds.length)
					idleIndex = 0;

				frameIndex = idleIndex;

				bored = true;

				lastActionTime = System.currentTimeMillis();

				uiHandler.sendMessage(uiHandler.obtainMessage());
			}
		}

	}

	private class IdleAnimTask extends TimerTask {

		@Override
		public void run() {
			if (resetRequested) {
				resetRequested = false;
				resetView = true;
				uiHandler.sendMessage(uiHandler.obtainMessage());

			} else if (!talking && !hurt && !dancing && !recording
					&& !bored && frameIndex != 0) {
				Log.e("KM", "reset in talking=");

				frameIndex = 0;
				uiHandler.sendMessage(uiHandler.obtainMessage());

			} else if (!talking) {
				if (!hurt && !dancing && !recording && !bored
						&& frameIndex != 0) {
					Log.e("KM", "reset in talking=");

					frameIndex = 0;
					uiHandler.sendMessage(uiHandler.obtainMessage());
				}

				// While recording, a message is sent on each tick, so the handler keeps redrawing
				// the listen frame.
				if (recording) {
					uiHandler.sendMessage(uiHandler.obtainMessage());
				}

			} else {
				// Talking keeps the idle clock fresh and cycles the talk frames; with skin 2 the 4
				// frames repeat once per second.
				lastActionTime = System.currentTimeMillis();
				frameIndex++;
				if (frameIndex == talkIds.length) {
					frameIndex = 0;
				}

				uiHandler.sendMessage(uiHandler.obtainMessage());
			}
		}
	}

	/**
	 * Loops while keepListening is true (set after frames load, cleared in onStop). Each buffer's
	 * loudness goes into a rolling sum of the last 3 buffers: above 500 starts listening, and more
	 * than 20 buffers in a row at 400 or below end it, save a WAV file and start playback.
	 */
	private void recordSound() {

		// Each read fills up to the minimum buffer size that AudioRecord reports for 11025 Hz mono
		// 16-bit.
		int bufferSize = AudioRecord.getMinBufferSize(recordRate,
				recordChannel, recordFormat);

		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, recordRate, recordChannel, recordFormat, bufferSize);

		audioRecord.startRecording();

		// bytes collected so far in byteArrayRaw
		int recordedBytes = 0;

		byte[] rawBuffer = new byte[bufferSize];

		float db = 0;
		float[] mAvgs = new float[3];
		int cycles = 0, noSound = 0;
		// 5292000 bytes is 240 s of 16-bit mono at 11025 Hz (22050 bytes per second); sound past
		// that is not kept.
		byte [] byteArrayRaw = new byte[5292000];

		// However the loop ends, the finally block frees the microphone.
		try {
		while (keepListening) {
			// While the fish is busy, and during the first second after startTime, the loop only
			// sleeps for a second and reads nothing.
			if (talking || hurt || dancing || danceFinished || (System.currentTimeMillis() - startTime) < 1000) {
				try {
					Thread.sleep(1000);
				} catch (Throwable t) {
				}
				continue;
			}
			db = 0;
			int read1 = audioRecord.read(rawBuffer, 0, bufferSize);

			for (int i = 0; i < bufferSize; i += 2) {
				// Each pair of bytes is a little-endian 16-bit sample, and its magnitude is
				// divided in integer arithmetic by the sample count read1 / 2. Example: with read1
				// = 1024, 512 samples, a sample of 30000 adds 58.
				db += (float) ((Math.abs((short) ((rawBuffer[i] & 0xff) | rawBuffer[i + 1] << 8))) / (read1 / 2));
			}

			// Each buffer's value is stored in slot cycles % 3 and the three slots are summed.
			// Example: 200 + 200 + 150 = 550, which is above 500, so listening starts.
			mAvgs[cycles % 3] = db;

			db = 0;
			for (int i = 0; i < 3; i++) {
				db += mAvgs[i];
			}
			
			// Quiet buffers that arrive before listening has started are thrown away.
			if (db >= 0 && db <= 500 && recording != true) {
				cycles++;
				continue;
			} else if ( db > 500 && recording != true) {
				recording = true;
				uiHandler.sendMessage(uiHandler.obtainMessage());
			}

			// While recording, a sum of 400 or below counts as silence; a sum from 401 to 500
			// still counts as sound and resets the silence count.
			if (db >= 0 && db <= 400 && recording == true) {
				if (noSound < 20) {
					noSound++;
				} else {
					//This is the end of the speaking condition
					recording = false;
				
					Log.i("TAG", "Save audio to file. " + db);
					// The file is a 44-byte WAV header followed by the data. Example: 44100
					// recorded bytes give a 44144-byte buffer, a RIFF size of 44136 and a data
					// size of 44100.
					byte[] buf = new byte[recordedBytes+44];
					long data_size = recordedBytes;
					long totalDataLen =  36 + data_size;
					long  byteRate = recordRate * pcmBits * 1 / 8;
					buf[0] = 'R';  // RIFF
	                buf[1] = 'I';
	                buf[2] = 'F';
	                buf[3] = 'F';
	                buf[4] = (byte) (totalDataLen & 0xff);
	                buf[5] = (byte) ((totalDataLen >> 8) & 0xff);
	                buf[6] = (byte) ((totalDataLen >> 16) & 0xff);
	                buf[7] = (byte) ((totalDataLen >> 24) & 0xff);
	                buf[8] = 'W';  // WAVE
	                buf[9] = 'A';
	                buf[10] = 'V';
	                buf[11] = 'E';
	                buf[12] = 'f';  // 'fmt ' chunk
	                buf[13] = 'm';
	                buf[14] = 't';
	                buf[15] = ' ';
	                buf[16] = 16;  // 4 bytes: size of 'fmt ' chunk
	                buf[17] = 0;
	                buf[18] = 0;
	                buf[19] = 0;
	                buf[20] = 1;  // format = 1
	                buf[21] = 0;
	                buf[22] = 1;
	                buf[23] = 0;
	                buf[24] = (byte) (recordRate & 0xff);
	                buf[25] = (byte) ((recordRate >> 8) & 0xff);
	                buf[26] = (byte) ((recordRate >> 16) & 0xff);
	                buf[27] = (byte) ((recordRate >> 24) & 0xff);
	                buf[28] = (byte) (byteRate & 0xff);
	                buf[29] = (byte) ((byteRate >> 8) & 0xff);
	                buf[30] = (byte) ((byteRate >> 16) & 0xff);
	                buf[31] = (byte) ((byteRate >> 24) & 0xff);
	                buf[32] = 2;  // block align
	                        buf[33] = 0;
	                buf[34] = 16;  // bits per sample
	                buf[35] = 0;
	                buf[36] = 'd';
	                buf[37] = 'a';
	                buf[38] = 't';
	                buf[39] = 'a';
	                buf[40] = (byte) (data_size & 0xff);
	                buf[41] = (byte) ((data_size >> 8) & 0xff);
	                buf[42] = (byte) ((data_size >> 16) & 0xff);
	                buf[43] = (byte) ((data_size >> 24) & 0xff);	        
	                
	                // Actual data       
	                for (int i = 0; i < recordedBytes ; i++) {
	                buf[i+44] = byteArrayRaw[i] ;}

					// Write to the file
					FileOutputStream fos;
					try {
						// Write errors are only printed, and playback goes ahead with whatever the
						// file holds.
						fos = new FileOutputStream(recordFile);
						try {
							fos.write(buf);
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					//Start to talk
										talking = true;
					PlayTask playTask = new PlayTask();

					audioRecord.release();
					// This RecordTask still occupies AsyncTask's default serial executor, so on
					// newer versions the play task goes to the thread pool to start without
					// waiting for this one to finish.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
						playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					else
						playTask.execute(new Void[] {});

					break;
				}
				continue;

			} else {
				//THIS IS THE TIME WHEN THERE IS SOUNDS
				noSound = 0;
				Log.i("TAG", "Recording Sound. " + db);
				// Only what still fits in byteArrayRaw is kept.
				int kept = Math.min(read1, byteArrayRaw.length - recordedBytes);
				for (int i=0;i< kept;i++)
				{byteArrayRaw[recordedBytes+i] = rawBuffer[i] ;}
				cycles++;
				recordedBytes += kept;
			}
		}
		} finally {
			audioRecord.release();
		}
	}

	
	/**
	 * Decodes the frame arrays for the current skin in the background, then clears loading;
	 * onPostExecute, which runs on the main thread, starts the first RecordTask.
	 */
	private class LoadFramesTask extends AsyncTask<String, Void, String> {

		protected String loadFrames(String... unused) {

			int[] talkIds1 = {R.drawable.talking10, R.drawable.talking11, R.drawable.talking12, R.drawable.talking13, R.drawable.talking14};
			int[] talkIds2 = {R.drawable.talking20, R.drawable.talking21, R.drawable.talking22, R.drawable.talking23};
			int[] talkIds3 = {R.drawable.talking30, R.drawable.talking31, R.drawable.talking32, R.drawable.talking33, R.drawable.talking34};

			if (skin==1 ) {
				talkIds=talkIds1;
			}else if (skin==2 ) {
				talkIds=talkIds2;
			}else if (skin==3 ) {
				talkIds=talkIds3;
			}
			talkFrames = new Bitmap[talkIds.length];

			for (int i = 0; i < talkIds.length; i++) {

				talkFrames[i] = BitmapFactory.decodeResource(
						getResources(), talkIds[i]);

			}
			Log.i("KM", "Loaded Talking");
			// The first talk frame doubles as the idle frame.
			idleFrame = talkFrames[0];

			Log.i("KM", "Loaded Normal");

			// This message is sent once the idle frame exists, so the pending redraw shows the
			// fish before the remaining frames finish decoding.
			uiHandler.sendMessage(uiHandler.obtainMessage());

			int[] danceIds1 = {R.drawable.dancing10, R.drawable.dancing11, R.drawable.dancing12, R.drawable.dancing13, R.drawable.dancing14}; 
			int[] danceIds2 = {R.drawable.dancing20, R.drawable.dancing21, R.drawable.dancing22, R.drawable.dancing23, R.drawable.dancing24};
			int[] danceIds3 = {R.drawable.dancing30, R.drawable.dancing31, R.drawable.dancing32, R.drawable.dancing33, R.drawable.dancing34, R.drawable.dancing35};
			
			if (skin==1 ) {
				danceIds=danceIds1;
			}else if (skin==2 ) {
				danceIds=danceIds2;
			}else if (skin==3 ) {
				danceIds=danceIds3;
			}
			
			danceFrames = new Bitmap[danceIds.length];

			for (int i = 0; i < danceIds.length; i++) {

				danceFrames[i] = BitmapFactory.decodeResource(
						getResources(), danceIds[i]);

			}
			Log.i("KM", "Loaded dance");

			int[] hurtIds1 = { R.drawable.hurt10, R.drawable.hurt11, R.drawable.hurt12, R.drawable.hurt13};
			int[] hurtIds2 = { R.drawable.hurt20, R.drawable.hurt21, R.drawable.hurt22};
			int[] hurtIds3 = { R.drawable.hurt30, R.drawable.hurt31, R.drawable.hurt32, R.drawable.hurt33, R.drawable.hurt33};
			if (skin==1) {
				hurtIds=hurtIds1;
			}else if (skin==2 ) {
				hurtIds=hurtIds2;
			}else if (skin==3 ) {
				hurtIds=hurtIds3;
			}
			
			// the hurt frames, then the idle frame, then the hurt frames again
			hurtFrames = new Bitmap[hurtIds.length*2+1];

			for (int i = 0; i < hurtIds.length; i++) {
				hurtFrames[i] = BitmapFactory.decodeResource(getResources(),hurtIds[i]);
			}

			// The same Bitmap objects are reused. Example: skin 2 has 3 hurt ids, which give 7
			// entries: h0 h1 h2 idle h0 h1 h2.
			hurtFrames[hurtIds.length] = idleFrame;

			for (int i = 0; i < hurtIds.length; i++) {
				hurtFrames[hurtIds.length + 1 + i] = hurtFrames[i];
			}
			
			Log.i("KM", "Loaded Hurt");

			// Bored idle loading
			boredFrames = new Bitmap[1];
			// boredIds is only used for its length, the wrap point of idleIndex in IdleCheckTask.
			boredIds = new int[1];
			if (skin==1) {
				listenFrame = BitmapFactory.decodeResource(getResources(),R.drawable.listen1);
				boredFrames[0] = BitmapFactory.decodeResource(getResources(),R.drawable.fish1);
				
			}else if (skin==2 ) {
				listenFrame = BitmapFactory.decodeResource(getResources(),R.drawable.listen2);
				boredFrames[0] = BitmapFactory.decodeResource(getResources(),R.drawable.fish2);
				
			}else if (skin==3) {
				listenFrame = BitmapFactory.decodeResource(getResources(),R.drawable.listen3);
				boredFrames[0] = BitmapFactory.decodeResource(getResources(),R.drawable.fish3);
			}

			// keepListening is set before loading is cleared, so the recording loop is ready to
			// run when onPostExecute starts it.
			keepListening= true;

			lastActionTime = System.currentTimeMillis();

			loading = false;
			return (null);
		}

		protected void onFramesLoaded(String result) {
			new RecordTask().execute();
		}

		@Override
		protected String doInBackground(String... params) {
			return loadFrames(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onFramesLoaded(result);
		}
	}
}
