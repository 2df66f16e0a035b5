/*
 * Drives the talking fish activity against a fake microphone, speaker, accelerometer and media
 * player, then checks which frame the fish view shows as real time passes. The setup fixes skin 1,
 * gives every MediaPlayer a 500 ms length, makes the microphone emit a square wave at micLevel,
 * and records every byte and the sample rate sent to any AudioTrack. Each test opens the activity,
 * waits for the private loading flag to clear, and then polls with waitFor, which advances the
 * main looper and the wall clock together. Frames are identified by the resource id their bitmap
 * was decoded from. Private fields such as loading, recordFile and each sound's player are reached
 * by reflection, so renaming them breaks these tests.
 */
package com.pelrario.fishinphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelrario.fishinphone.talkingfish.FishPlayer;
import com.pelrario.fishinphone.talkingfish.StarterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: picking a skin and the talking fish's touch, shake, boredom and speech. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TalkingFishTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * setUp registers this sensor with the SensorManager so the activity can find it and listen to
     * it.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Collects every buffer written to any AudioTrack during the test, so later checks see the
     * whole playback rather than only the last buffer.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * volatile so values stay visible if the audio callbacks run on threads other than the test's.
     */
    private volatile short micLevel = 0;
    private volatile int playedRate;
    private volatile AudioRecord mic;
    /**
     * Set by open or by a test directly; tearDown closes it unless a test has already done so and
     * set it to null.
     */
    private ActivityController<FishPlayer> controller;
    private ImageView fishView;

    @Before
    public void setUp() {
        // Reset so each test starts from skin 1, whose idle frame is talking10.
        FishPlayer.skin = 1;
        // Every sound reports a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // The microphone, the newest kept in mic, gives a square wave of micLevel, in real time: 22050
        // bytes a second.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            {
                // Keeps the newest AudioRecord so the last test can check its state after
                // stopping.
                mic = record;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes alternating 16-bit little-endian samples of +micLevel and -micLevel, then
                // sleeps for as long as those bytes last at 22050 bytes a second; for example, a
                // 4410-byte read gives 2205 samples and takes 4410*1000/22050 = 200 ms.
                ByteBuffer samples = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++) samples.putShort((short) (i % 2 == 0 ? micLevel : -micLevel));
                sleep(size * 1000L / 22050);
                return size;
            }
        });
        // The speaker takes as long as the samples last.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playedRate = format.getSampleRate();
            played.write(data, 0, data.length);
            // Two bytes per mono sample, so 44100 bytes at 22050 Hz sleeps 44100*1000/44100 = 1000
            // ms.
            sleep(data.length * 1000L / (2 * format.getSampleRate()));
        });
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // Real-time pause so work still sleeping in the audio fakes above can return before the
        // next test begins.
        sleep(1200);
    }

    private static void sleep(long millis) {
        // Wraps the checked InterruptedException so lambdas and callbacks that cannot throw it can
        // still sleep.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets real and looper time pass together until the condition holds; returns the ms taken. */
    private static long waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            // Fails with the message what once timeoutMillis of wall time has passed; a condition
            // already true returns 0 without advancing anything.
            assertTrue(what, System.currentTimeMillis() - start < timeoutMillis);
            // Each round moves the paused main looper 20 ms and sleeps 20 ms, keeping posted frame
            // changes roughly in step with the real-time audio fakes; the returned time counts
            // wall time only.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        }
        return System.currentTimeMillis() - start;
    }

    private FishPlayer open(Intent intent) {
        controller = Robolectric.buildActivity(FishPlayer.class, intent).setup();
        fishView = controller.get().findViewById(R.id.bottomRightView);
        // Frames load in the background, so frame checks are meaningful only after the private
        // loading flag turns false.
        waitFor("frames load", 5000, () -> !ReflectionHelpers.<Boolean>getField(controller.get(), "loading"));
        return controller.get();
    }

    private int shown() {
        // Returns 0 when the view shows nothing or a drawable that is not a bitmap.
        if (!(fishView.getDrawable() instanceof BitmapDrawable)) return 0;
        return shadowOf(((BitmapDrawable) fishView.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private boolean showsOneOf(int... frames) {
        int shown = shown();
        return Arrays.stream(frames).anyMatch(frame -> frame == shown);
    }

    private MediaPlayer player(String sound) {
        // Reads the activity field named by sound, then that object's private player field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), sound), "player");
    }

    /** Sends the registered listeners an accelerometer reading of value on each axis. */
    private void accelerate(float value) {
        // The same value on all three axes, so 10 gives a magnitude of about sqrt(300) = 17.3.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
    }

    private void shake() {
        // A still reading, then after 150 ms a reading of 10 per axis; the tests rely on this jump
        // being taken as a shake.
        accelerate(0);
        sleep(150);
        accelerate(10);
    }

    @Test
    public void starterOpensFishWithChosenSkin() {
        StarterActivity starter = Robolectric.setupActivity(StarterActivity.class);
        // The starter only records the intent it starts, so the intent is read back from its
        // shadow.
        starter.findViewById(android.R.id.content).findViewWithTag("2").performClick();
        Intent fish = shadowOf(starter).getNextStartedActivity();
        assertEquals(FishPlayer.class.getName(), fish.getComponent().getClassName());
        open(fish);
        // Skin 2 idles on talking20 where skin 1 idles on talking10.
        waitFor("skin 2's idle frame", 2000, () -> shown() == R.drawable.talking20);
    }

    @Test
    public void touchHurtsWithOuchThenIdleBores() {
        open(new Intent(app, FishPlayer.class));
        waitFor("idle frame", 2000, () -> shown() == R.drawable.talking10);
        // A down event at (10, 10) with down time and event time of 0.
        fishView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(player("ouchSound").isPlaying());
        waitFor("hurt frames", 2000, () -> showsOneOf(R.drawable.hurt11, R.drawable.hurt12, R.drawable.hurt13));
        waitFor("back to idle", 5000, () -> shown() == R.drawable.talking10);
        // Measured from the first idle frame after the hurt frames; the 8 s bound leaves slack
        // below ten seconds for polling steps.
        long idle = waitFor("bored frame", 13000, () -> shown() == R.drawable.fish1);
        assertTrue("bored after ten idle seconds, not " + idle, idle > 8000);
    }

    @Test
    public void shakeDancesToLoopingMusicForNineLoops() {
        open(new Intent(app, FishPlayer.class));
        shake();
        MediaPlayer music = player("danceSound");
        waitFor("dance frames", 2000, () -> showsOneOf(R.drawable.dancing11, R.drawable.dancing12, R.drawable.dancing13));
        // Advances 600 ms, past the 500 ms sound length set in setUp, so music that did not loop
        // would have ended by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the music loops", music.isPlaying());
        long dance = waitFor("dance ends", 15000, () -> shown() == R.drawable.talking10);
        // Nine loops of five 250 ms frames is 9*5*250 = 11250 ms; the bound of 10000 allows for
        // time that passed before this wait began.
        assertTrue("nine loops of five 250 ms frames, not " + dance, dance > 10000);
        assertFalse("the music stops with the dance", music.isPlaying());
        micLevel = 3000;
        waitFor("listens after the dance", 4000, () -> shown() == R.drawable.listen1);
    }

    @Test
    public void shakeWhileFramesLoadIsIgnored() {
        // Holds the frame-loading tasks instead of running them, so loading is still under way
        // when the first shake arrives.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        controller = Robolectric.buildActivity(FishPlayer.class).setup();
        shake();
        sleep(500);
        // Restores the default executor, then runs the held loads on the test thread so the frames
        // become ready.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        fishView = controller.get().findViewById(R.id.bottomRightView);
        shake();
        // dancing11 is not accepted, so the dance must have moved past its first frame after the
        // second shake.
        waitFor("the dance steps on", 2000, () -> showsOneOf(R.drawable.dancing12, R.drawable.dancing13));
    }

    @Test
    public void speechIsRecordedSavedAndPlayedBackThenListensAgain() throws Exception {
        open(new Intent(app, FishPlayer.class));
        // Loud input starts listening; after a second of it, silence ends the recording and the
        // fish plays it back.
        micLevel = 3000;
        waitFor("listen frame", 4000, () -> shown() == R.drawable.listen1);
        sleep(1000);
        micLevel = 0;
        waitFor("talking frames", 15000, () -> showsOneOf(R.drawable.talking11, R.drawable.talking12));
        waitFor("plays back", 6000, () -> played.size() > 0 && shown() == R.drawable.talking10);
        // Playback runs at 22050 Hz, twice the 11025 Hz recorded in the header.
        assertEquals("double rate", 22050, playedRate);

        byte[] wav = Files.readAllBytes(ReflectionHelpers.<File>getField(controller.get(), "recordFile").toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // Checks the 44-byte PCM WAV header: RIFF size is file length minus 8, a 16-byte fmt
        // chunk, format 1, one channel, 11025 Hz, byte rate 11025*1*2 = 22050, block align 2, 16
        // bits, and data size equal to file length minus 44.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals("mono", 1, header.getShort(22));
        assertEquals(11025, header.getInt(24));
        assertEquals(22050, header.getInt(28));
        assertEquals("block align", 2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(wav.length - 44, header.getInt(40));
        // 15000 bytes is about 0.68 s at 22050 bytes a second.
        assertTrue("about a second of speech", wav.length - 44 > 15000);
        // The first two samples are +3000 and -3000 from the square wave, so the recording begins
        // with the loud input.
        assertEquals(3000, header.getShort(44));
        assertEquals(-3000, header.getShort(46));
        // The first wav.length bytes played must equal the whole file, header included; copyOf
        // pads with zeros if fewer bytes were played, which fails the check.
        assertArrayEquals(wav, Arrays.copyOf(played.toByteArray(), wav.length));

        micLevel = 3000;
        waitFor("listens again", 4000, () -> shown() == R.drawable.listen1);
        // Stops before destroying, so freeing the microphone on stop is checked on its own;
        // nulling controller keeps tearDown from closing it twice.
        controller.pause().stop();
        waitFor("stopping frees the microphone", 3000, () -> mic.getState() == AudioRecord.STATE_UNINITIALIZED);
        controller.destroy();
        controller = null;
    }
}
