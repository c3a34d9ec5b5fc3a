/*
 * Robolectric tests for the Grager activity that check its screen, its sound and its stored word
 * list. Each test starts it through the package's launcher intent and drives it through its
 * buttons, its speech-recognizer results or accelerometer events. The `click` and `answer` helpers
 * pair up: `click` presses a button and returns the recognizer intent the activity asked for, and
 * `answer` feeds a result back to it. Playback is checked on both the media player and the
 * background animation.
 */
package com.evneria.grager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.RecognizerIntent;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GragerTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The host's media engine knows every source, as a phone's does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	private Grager launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage("com.evneria.grager");
		// The launcher intent must resolve to Grager itself, so the manifest's launcher entry is
		// tested too.
		assertEquals(Grager.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(Grager.class, launcher).setup().get();
	}

	/**
	 * Both checks must agree, so sound and animation are expected to start and stop together.
	 */
	private static void assertPlaying(Grager grager, boolean playing) {
		assertEquals(playing, grager.mediaPlayer.isPlaying());
		assertEquals(playing, ((AnimationDrawable) grager.gregorView.getBackground()).isRunning());
	}

	/**
	 * Listen asks with request code 0 and New word with 1, each with its own prompt.
	 */
	private static Intent click(Grager grager, int button, int requestCode, String prompt) {
		grager.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(grager).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		assertEquals(prompt, started.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		return started.intent;
	}

	/**
	 * The phrases travel as an ArrayList under EXTRA_RESULTS, and the request code comes from the
	 * intent passed in.
	 */
	private static void answer(Grager grager, Intent asked, int result, String... heard) {
		shadowOf(grager).receiveResult(asked, result, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard))));
	}

	@Test
	public void launchShowsTheImageAndButtonsAndStoresTheDefaults() throws IOException {
		Grager grager = launch();
		assertTrue(grager.gregorView.isShown());
		assertTrue(grager.gregorView.getBackground() instanceof AnimationDrawable);
		int[] buttons = { R.id.playspeak, R.id.playnow, R.id.newname };
		String[] words = { "Listen", "Play", "New word" };
		for (int i = 0; i < buttons.length; i++) {
			Button button = grager.findViewById(buttons[i]);
			assertTrue(button.isShown());
			assertEquals(words[i], button.getText().toString());
		}
		assertEquals(R.raw.grager2a, shadowOf(grager.mediaPlayer).getSourceResId());
		// Each default word is stored with a trailing comma.
		assertEquals("Hooman,Hey,Haman,", Grager.readFileBuffer(grager.grammarFile));
	}

	@Test
	public void playRunsUntilTheTimerStopsTheAnimation() throws InterruptedException {
		Grager grager = launch();
		grager.findViewById(R.id.playnow).performClick();
		assertPlaying(grager, true);
		// The real-time sleep lets more than three seconds pass, then idling runs the due
		// main-looper tasks. Only the animation is checked afterwards.
		Thread.sleep(3300);
		ShadowLooper.idleMainLooper();
		assertEquals(false, ((AnimationDrawable) grager.gregorView.getBackground()).isRunning());
	}

	@Test
	public void listenPlaysOnAStoredWordAndStopsOnStop() {
		Grager grager = launch();
		// As on a phone, a start after a stop without a prepare is an error.
		shadowOf(grager.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		Intent listen = click(grager, R.id.playspeak, 0, "Listening For Trigger Word");
		answer(grager, listen, Activity.RESULT_CANCELED, "Hey");
		// Neither phrase is expected to trigger: "hey there" differs from "Hey" and "human" from
		// "Hooman".
		answer(grager, listen, Activity.RESULT_OK, "hey there", "human");
		assertPlaying(grager, false);
		// The test expects "oh Haman" to trigger, since it contains the stored "Haman".
		answer(grager, listen, Activity.RESULT_OK, "hay man", "oh Haman");
		assertPlaying(grager, true);
		answer(grager, listen, Activity.RESULT_OK, "stop");
		assertEquals(false, grager.mediaPlayer.isPlaying());
		// A later Play sounds again after a stop.
		grager.findViewById(R.id.playnow).performClick();
		assertTrue(grager.mediaPlayer.isPlaying());
	}

	@Test
	public void newWordIsStoredAndThenHeard() throws IOException {
		Grager grager = launch();
		answer(grager, click(grager, R.id.newname, 1, "Say The Trigger Word"), Activity.RESULT_OK, "Purim", "Mordecai");
		// New words are appended after the defaults in the order heard.
		assertEquals("Hooman,Hey,Haman,Purim,Mordecai,", Grager.readFileBuffer(grager.grammarFile));
		assertPlaying(grager, false);
		answer(grager, click(grager, R.id.playspeak, 0, "Listening For Trigger Word"), Activity.RESULT_OK, "Mordecai");
		assertPlaying(grager, true);
	}

	@Test
	public void grammarFileKeepsOldTextAndSplitsOnCommas() throws IOException {
		File file = new File(context.getFilesDir(), "words.txt");
		// A file that has not been written yet is expected to read back empty, without an
		// exception.
		assertEquals("", Grager.readFileBuffer(file));
		Grager.appendFile(file, "Hooman,");
		Grager.appendFile(file, "Hey,");
		assertEquals("Hooman,Hey,", Grager.readFileBuffer(file));
		// The trailing comma is expected to leave no empty last entry.
		assertArrayEquals(new String[] { "Hooman", "Hey" }, Grager.readFile(file));
	}

	@Test
	public void shakePlaysOnlyWhenTheChangeSumsOverFifty() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before launch so that the activity can find an accelerometer when it
		// registers.
		shadowOf(sensors).addSensor(accelerometer);
		Grager grager = launch();
		// The first reading only seeds, though its sum from zero is 55.
		float[][] readings = { { 30, -15, 10 }, { 30, -15, 5 }, { 0, 9.8f, 0 } };
		// After seeding, the second reading changes only z by 5, so the sum is 5 and nothing
		// plays. The third sums 30 + 24.8 + 5 = 59.8, which is over fifty, so playback starts.
		for (int i = 0; i < readings.length; i++) {
			assertPlaying(grager, false);
			shadowOf(grager.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, readings[i]).build());
		}
		assertPlaying(grager, true);
	}
}
