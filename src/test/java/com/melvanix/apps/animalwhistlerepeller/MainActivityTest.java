/*
 * Robolectric tests that launch MainActivity as the launcher would and check its screen, the
 * whistle tone, the sliders and buttons, the store links, the ads and the Tools helpers. A custom
 * AudioTrack shadow keeps the last samples the activity writes. Helpers poll that buffer from the
 * test thread and count sign changes to confirm the played frequency. Static GlobalClass fields
 * and the shadow's buffer outlive each test, so setUp resets them and tearDown closes any activity
 * still open.
 */
package com.melvanix.apps.animalwhistlerepeller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowToneTrack.class)
public class MainActivityTest {

	private static final String PKG = "com.melvanix.apps.animalwhistlerepeller";

	/** Keeps the last samples written, and blocks as a streaming track does. */
	@Implements(AudioTrack.class)
	public static class ShadowToneTrack extends ShadowAudioTrack {
		/**
		 * Volatile because the activity's writing thread sets it while the test thread polls it.
		 */
		static volatile short[] written;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Cloned so that later writes into the activity's buffer cannot change the samples a
			// check is reading.
			written = data.clone();
			try {
				// Sleeps for the time the samples take to play at 96000 Hz, so 9600 samples block
				// for 100 ms.
				Thread.sleep(size * 1000L / 96000);
			} catch (InterruptedException ex) {
			}
			return size;
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Statics persist across tests in one run, so each test starts as a first launch with a
		// zero ad count and no samples.
		GlobalClass.isFirstRun = true;
		GlobalClass.interstitialIdx = 0;
		ShadowToneTrack.written = null;
	}

	@After
	public void tearDown() {
		// Null when a test has already destroyed its activity itself.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Opens the app as the launcher does. */
	private void launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PKG);
		// Proves the launcher intent resolves to MainActivity before building it from that intent.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times at 10 ms, about two seconds, then returns one final check.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	private static void assertTone(int frequency) throws InterruptedException {
		// A sine wave changes sign twice per cycle; this count assumes writes of 1024 samples, so
		// 5000 Hz gives 2048 * 5000 / 96000 = 106.
		int expected = 2 * 1024 * frequency / 96000;
		assertTrue("tone at " + frequency + " Hz", waitFor(() -> {
			short[] s = ShadowToneTrack.written;
			int crossings = 0;
			// A null buffer counts zero crossings, so the wait continues until the first write.
			for (int i = 1; s != null && i < s.length; i++)
				if ((s[i - 1] < 0) != (s[i] < 0))
					crossings++;
			// A margin of two absorbs a partial cycle at the buffer's ends and the integer
			// rounding.
			return Math.abs(crossings - expected) <= 2;
		}));
	}

	private void assertPlayButton(String text, int drawable) {
		Button btnPlay = view(R.id.btnPlay);
		assertEquals(text, btnPlay.getText().toString());
		// Index 1 of the compound drawables is the top one.
		Drawable top = btnPlay.getCompoundDrawables()[1];
		assertEquals(drawable, shadowOf(top).getCreatedFromResId());
	}

	private void clickRate() {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, "Rate", View.FIND_VIEWS_WITH_TEXT);
		// Throws if no view shows the text; otherwise clicks the first one found.
		found.get(0).performClick();
	}

	private static void handle(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "store.Store";
		// Registers a stand-alone resolver for a view intent on this URI, so a start of that
		// intent can succeed once activities are checked.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	private String nextStarted() {
		// Consumes the started intent, so each call reads the next one.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void launchShowsTheScreenAndStartsTheWhistle() {
		launch();
		assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalClass);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		TextView tvTitle = view(R.id.tvTitle);
		assertEquals("fonts/AdvertRegular.ttf", shadowOf(tvTitle.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("Frequency 5000 Hz", ((TextView) view(R.id.display)).getText().toString());
		SeekBar slider = view(R.id.slider), sbVolume = view(R.id.sbVolume);
		assertEquals(30000, slider.getMax());
		assertEquals(5000, slider.getProgress());
		assertEquals(100, sbVolume.getMax());
		assertEquals(70, sbVolume.getProgress());
		assertTrue(activity.isPlaying);
		assertPlayButton("Stop", R.drawable.bottombarstop);
	}

	@Test
	public void whistleToneStreamsTheSliderFrequencyAtTheSliderVolume() throws InterruptedException {
		launch();
		AudioTrack track = activity.track;
		assertEquals(96000, track.getSampleRate());
		assertEquals(1, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		assertTone(5000);
		// Volume progress 70 of 100 becomes 0.7; polled because the track may take the level only
		// after launch returns.
		assertTrue(waitFor(() -> ReflectionHelpers.<Float>getField(track, "mLeftVolume") == 0.7f));
	}

	@Test
	public void frequencySliderShowsAndPlaysTheNewFrequency() throws InterruptedException {
		launch();
		((SeekBar) view(R.id.slider)).setProgress(25000);
		assertEquals("Frequency 25000 Hz", ((TextView) view(R.id.display)).getText().toString());
		assertTone(25000);
		// Three seconds at 96000 Hz is 288000 samples.
		Thread.sleep(3000); // the phase must not lose precision as it plays on
		assertTone(25000);
	}

	@Test
	public void presetButtonsSetTheFrequency() {
		launch();
		int[] ids = { R.id.btn10, R.id.btn15, R.id.btn20, R.id.btn25, R.id.btn30, R.id.btn5 };
		int[] values = { 10000, 15000, 20000, 25000, 30000, 5000 };
		for (int i = 0; i < ids.length; i++) {
			view(ids[i]).performClick();
			assertEquals(values[i], ((SeekBar) view(R.id.slider)).getProgress());
		}
	}

	@Test
	public void volumeSliderSetsTheTrackVolume() throws InterruptedException {
		launch();
		((SeekBar) view(R.id.sbVolume)).setProgress(30);
		assertTrue(waitFor(() -> ReflectionHelpers.<Float>getField(activity.track, "mLeftVolume") == 0.3f));
	}

	@Test
	public void playButtonStopsAndRestartsTheWhistle() throws InterruptedException {
		launch();
		AudioTrack first = activity.track;
		view(R.id.btnPlay).performClick();
		assertFalse(activity.isPlaying);
		// A released track reports STATE_UNINITIALIZED.
		assertTrue(waitFor(() -> first.getState() == AudioTrack.STATE_UNINITIALIZED));
		assertPlayButton("Play", R.drawable.bottombarplay);
		view(R.id.btnPlay).performClick();
		assertTrue(activity.isPlaying);
		// Restarting builds a new track rather than reusing the released one.
		assertNotSame(first, activity.track);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, activity.track.getPlayState());
		assertPlayButton("Stop", R.drawable.bottombarstop);
	}

	@Test
	public void leavingTheScreenStopsTheWhistle() {
		launch();
		controller.pause().stop();
		assertFalse(activity.isPlaying);
		controller.destroy();
		controller = null;
	}

	@Test
	public void rateButtonOpensTheStoreApp() {
		launch();
		clickRate();
		assertEquals("market://details?id=" + PKG, nextStarted());
	}

	@Test
	public void storeLinkFallsBackToTheWebPageThenToAToast() {
		launch();
		// Makes starting an intent that no app resolves throw, so the store URI fails and the
		// toast shows.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		clickRate();
		assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
		handle("http://play.google.com/store/apps/details?id=" + PKG);
		clickRate();
		assertEquals("http://play.google.com/store/apps/details?id=" + PKG, nextStarted());
		handle("http://www.amazon.com/gp/mas/dl/android?p=" + PKG);
		// With only the web page resolvable, the false branch opens that page.
		activity.GoToAppLink(false);
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PKG, nextStarted());
		handle("amzn://apps/android?p=" + PKG);
		// Once its app scheme also resolves, the false branch prefers it over the web page.
		activity.GoToAppLink(false);
		assertEquals("amzn://apps/android?p=" + PKG, nextStarted());
	}

	@Test
	public void bannerAdIsRequestedAtLaunch() {
		launch();
		assertEquals("banner ad requested", ShadowLog.getLogsForTag("AdView").get(0).msg);
	}

	@Test
	public void firstLaunchResetsTheCountThenEveryFourthActionShowsAnInterstitial() {
		// Starts at 2 to show that the first launch resets the count rather than adding to it.
		GlobalClass.interstitialIdx = 2;
		launch();
		assertFalse(GlobalClass.isFirstRun);
		// a drag of the slider, a preset and a press count once each
		View slider = view(R.id.slider);
		// One DOWN at x 0, MOVE events from 10 to 190 and one UP at 200 form a single drag.
		for (int x = 0; x <= 200; x += 10)
			slider.dispatchTouchEvent(MotionEvent.obtain(0, 0,
					x == 0 ? MotionEvent.ACTION_DOWN : x < 200 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, 5, 0));
		view(R.id.btn10).performClick();
		view(R.id.btnPlay).performClick();
		// Runs the ad load the InterstitialAd posts to the main looper, so the ad is loaded before
		// the next press.
		shadowOf(activity.getMainLooper()).idle();
		// The drag, the preset and the first press make three actions, too few to show an ad.
		assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		view(R.id.btnPlay).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("interstitial ad shown: ca-app-pub-0000000000000000/0000000000",
				ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
		// The fourth action shows the ad and resets the count to zero.
		assertEquals(0, GlobalClass.interstitialIdx);
		controller.pause().stop().destroy();
		launch();
		// A later launch is not a first run, so it adds one to the count.
		assertEquals(1, GlobalClass.interstitialIdx);
	}

	@Test
	public void toolsReadStringsDataDirAndEmptyText() throws Exception {
		launch();
		assertEquals("Stop", Tools.getStringResource(activity, "Stop"));
		assertEquals("", Tools.getStringResource(activity, ""));
		// An empty name and an unknown name both yield an empty string.
		assertEquals("", Tools.getStringResource(activity, "NoSuchString"));
		assertEquals(activity.getApplicationInfo().dataDir, Tools.getDataDir(activity));
		assertTrue(Tools.isStringEmpty(null));
		// Whitespace only counts as empty, like null.
		assertTrue(Tools.isStringEmpty("  "));
		assertFalse(Tools.isStringEmpty("Stop"));
	}
}
