/*
 * Robolectric tests that drive MainActivity with made-up accelerometer, gyroscope and magnetometer
 * readings and with key presses, then check private state read by reflection and pixels of the
 * drawn window. Each test gets a new activity from start, with the three sensors registered, and
 * stop pauses it. Readings reach the activity's listener through the shadow sensor manager, or go
 * straight into a separate OrientationTracker whose run is then called by hand. Waits poll in
 * wall-clock time, while frames only advances the main looper's clock, so a test often needs both.
 */
package mad.harmless.fun.bulldetectorfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Native graphics mode makes View.draw fill real pixels, which the needle and lamp checks read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * Rebuilt by start before every test, so no test sees another's activity or sensors.
	 */
	private SensorManager sensors;
	private Sensor accelerometer, gyroscope, magnetometer;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before setup, so they already exist when the activity is created
		// and resumed.
		for (Sensor sensor : new Sensor[] {accelerometer, gyroscope, magnetometer})
			shadowOf(sensors).addSensor(sensor);
		// setup runs create, start, resume and visible, so the views are laid out before any test
		// body runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		// Pausing removes the tracker's sensor listener, as the pause test checks.
		controller.pause();
	}

	private static Object field(Object of, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses; a
			// missing name fails the test through the AssertionError below.
			Field field = of.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private float tilt() {
		return (Float) field(activity, "tilt");
	}

	private float azimuth() {
		// Element 0 of the filtered angles is what the tests compare with the azimuth in radians
		// given to point.
		return ((OrientationTracker) field(activity, "orientationTracker")).getFilteredAngles()[0];
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		// The loop does nothing but sleep, so the condition can only become true through work on
		// another thread; it is checked every 5 ms for up to 30 s.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > deadline) fail("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	private SensorEvent event(Sensor sensor, long timestamp, float... values) {
		return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestamp).setValues(values).build();
	}

	/** Readings of a phone lying flat with its top towards azimuth; to null sends them through the sensor manager. */
	private void point(OrientationTracker to, double azimuth) {
		for (SensorEvent event : new SensorEvent[] {
				event(magnetometer, 0, (float) (-20 * Math.sin(azimuth)), (float) (20 * Math.cos(azimuth)), -40),
				event(accelerometer, 0, 0, 0, 9.81f)}) {
			if (to == null) shadowOf(sensors).sendSensorEventToListeners(event, event.sensor);
			else to.onSensorChanged(event);
		}
	}

	private void settle(double azimuth) throws InterruptedException {
		point(null, azimuth);
		// The 0.002 tolerance does no wrap-around, so the azimuth passed must already lie within
		// -pi to pi, as 3.0 does.
		waitFor("azimuth " + azimuth, () -> Math.abs(azimuth() - azimuth) < 0.002);
	}

	private boolean key(int action, int code, int repeat) {
		// Down time and event time are 0; the result is whether the activity consumed the key.
		return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
	}

	/** Takes a reference where the tracker points now, once a filter pass has shown no reference yet. */
	private void calibrate() throws InterruptedException {
		// A tilt of exactly 1 is read as a pass with no reference; once the reference matches the
		// current heading, tilt drops below 0.005.
		waitFor("a filter pass with no reference", () -> tilt() == 1);
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		waitFor("tilt 0", () -> tilt() < 0.005);
	}

	private static void frames(int count) {
		// Each frame is 15 ms of Robolectric's main looper clock, so frames(10) advances it by 150
		// ms.
		ShadowLooper.idleMainLooper(15 * count, TimeUnit.MILLISECONDS);
	}

	private Bitmap draw(View view) {
		// The view must already have a non-zero size, since createBitmap throws on a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The mean x of the needle-coloured pixels on screen, from the meter's centre. */
	private float needleX() {
		Bitmap screen = draw(activity.getWindow().getDecorView());
		View meter = activity.findViewById(R.id.mainActivity_detectorView);
		int[] at = new int[2];
		meter.getLocationInWindow(at);
		int colour = activity.getResources().getColor(R.color.needleColor), count = 0;
		float sum = 0;
		for (int y = at[1]; y < at[1] + meter.getHeight(); y++)
			for (int x = at[0]; x < at[0] + meter.getWidth(); x++)
				if (screen.getPixel(x, y) == colour) {
					// Offset from the meter's centre: with the meter at x = 0 and 400 wide, a
					// pixel at x = 150 adds -50, so a negative mean means left.
					sum += x - at[0] - meter.getWidth() / 2f;
					count++;
				}
		assertTrue("needle on screen", count > 20);
		return sum / count;
	}

	private int lampArt(int drawable) {
		// Pixel (60, 60) of the decoded art stands for each lamp image and is compared with the
		// lamp's centre pixel on screen.
		return BitmapFactory.decodeResource(activity.getResources(), drawable).getPixel(60, 60);
	}

	private int lampOnScreen() {
		View lamp = activity.findViewById(R.id.mainActivity_lightView);
		int[] at = new int[2];
		lamp.getLocationInWindow(at);
		return draw(activity.getWindow().getDecorView()).getPixel(at[0] + lamp.getWidth() / 2, at[1] + lamp.getHeight() / 2);
	}

	@Test
	public void startShowsMeterLampAndBannerAndKeepsTheScreenOn() {
		View decor = activity.getWindow().getDecorView();
		for (int id : new int[] {R.id.mainActivity_detectorView, R.id.mainActivity_lightView, R.id.adView}) {
			View view = activity.findViewById(id);
			Rect shown = new Rect();
			// Each view must be shown, non-empty, entirely visible vertically and end inside the
			// window.
			assertTrue(view.isShown() && view.getHeight() > 0 && view.getGlobalVisibleRect(shown));
			assertEquals(view.getHeight(), shown.height());
			assertTrue(shown.bottom <= decor.getHeight());
		}
		// The adView id names a FrameLayout whose first child is the banner.
		assertTrue(((FrameLayout) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void sensorReadingsTurnTheFusedAzimuthToANewHeading() throws InterruptedException {
		settle(1.0);
	}

	@Test
	public void volumeKeySetsTheReferenceAndLaterTurnsAreMeasuredFromIt() throws InterruptedException {
		settle(1.0);
		calibrate();
		point(null, 1.2);
		// A 0.2 rad turn from the reference should give a tilt of 0.2 / 0.44879895, about 0.446,
		// within 0.01.
		waitFor("tilt of a 0.2 turn", () -> Math.abs(tilt() - 0.2f / 0.44879895f) < 0.01);
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
		settle(3.0);
		calibrate();
		// 3.2 lies past pi, so the angle may wrap to about -3.08; the same 0.446 is expected, so
		// the difference must be taken the short way, not as about 6.08.
		point(null, 3.2);
		waitFor("tilt of a 0.2 turn across pi", () -> Math.abs(tilt() - 0.2f / 0.44879895f) < 0.01);
	}

	@Test
	public void needleStandsLeftBeforeAReferenceAndRightJustAfterOne() throws InterruptedException {
		waitFor("a filter pass with no reference", () -> tilt() == 1);
		// Ten frames give the smoothed tilt time to move; at 0.15 a frame it reaches 1 within
		// seven.
		frames(10);
		assertTrue(needleX() < -10);
		calibrate();
		frames(10);
		assertTrue(needleX() > 10);
	}

	@Test
	public void lampShowsOverloadAfterAReferenceAndWarningAfterATurn() throws InterruptedException {
		calibrate();
		frames(10);
		assertEquals(lampArt(R.drawable.overload), lampOnScreen());
		// The heading is moved 0.18 rad with no new reference, so the lamp should step down from
		// overload to warning.
		settle(0.18);
		frames(10);
		assertEquals(lampArt(R.drawable.warning), lampOnScreen());
	}

	@Test
	public void pauseStopsListeningAndResumeFollowsNewReadings() throws InterruptedException {
		calibrate();
		// Read before pausing, because the field after resume may hold a different tracker, which
		// is why it is read again below.
		Object before = field(activity, "orientationTracker");
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener((OrientationTracker) before));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener((OrientationTracker) field(activity, "orientationTracker")));
		settle(0.2);
		frames(10);
		// Expected value 1 - 0.446, about 0.554; without a reference the tilt would be 1 and the
		// value 0, so the reference must outlast the pause.
		assertEquals(1 - 0.2f / 0.44879895f, (Float) field(activity.findViewById(R.id.mainActivity_detectorView), "value"), 0.01);
	}

	@Test
	public void tiltIsOneBeforeAReferenceAndCappedAtOne() throws InterruptedException {
		calibrate();
		// 0.6 / 0.44879895 is about 1.34, which is capped at 1.
		settle(0.6);
		assertEquals(1, tilt(), 0);
	}

	@Test
	public void heldVolumeKeyRepeatsKeepTheReferenceAndOtherKeysAreNotConsumed() {
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		Object reference = field(activity, "referenceAngles");
		// A repeat (count 1) is still consumed but keeps the same reference array object; a fresh
		// press of either volume key replaces it.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1));
		assertSame(reference, field(activity, "referenceAngles"));
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		assertNotSame(reference, field(activity, "referenceAngles"));
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
	}

	@Test
	public void frameLoopMovesTheSmoothedTiltByAtMostFifteenHundredthsAFrame() throws InterruptedException {
		// A quick pause and resume must leave one frame loop, not two.
		controller.pause().resume();
		// Runs whatever the pause and resume posted before counting frames.
		shadowOf(activity.getMainLooper()).idle();
		waitFor("a filter pass with no reference", () -> tilt() == 1);
		for (int frame = 1; frame <= 8; frame++) {
			frames(1);
			// From 0 the value steps 0.15, 0.30 and so on up to 0.90, then min(1, 1.05) = 1 at
			// frame 7; two loops would give 0.30 at frame 1.
			assertEquals(Math.min(1, 0.15f * frame), (Float) field(activity, "smoothedTilt"), 1e-5);
		}
	}

	@Test
	public void lampThresholdsAreStrict() {
		WarningLightView lamp = activity.findViewById(R.id.mainActivity_lightView);
		// Each value lies exactly on a lamp threshold, so a non-strict comparison would pick the
		// next image up.
		float[] values = {0.48f, 0.72f, 0.96f, 1};
		int[] arts = {R.drawable.all_off, R.drawable.warning, R.drawable.danger, R.drawable.overload};
		for (int i = 0; i < values.length; i++) {
			lamp.setValue(values[i]);
			assertEquals(lampArt(arts[i]), draw(lamp).getPixel(lamp.getWidth() / 2, lamp.getHeight() / 2));
		}
	}

	@Test
	public void filterCrossesThePiBoundaryTheShortWay() {
		for (double side : new double[] {1, -1}) {
			OrientationTracker tracker = new OrientationTracker(activity);
			point(tracker, side * 3.1);
			// A zero-rate gyroscope reading between the two headings.
			tracker.onSensorChanged(event(gyroscope, 1, 0, 0, 0));
			point(tracker, -side * 3.1);
			for (int pass = 0; pass < 300; pass++) {
				tracker.run();
				// From 3.1 to -3.1 the short way is the 0.083 rad across pi; any pass whose
				// absolute value drops to 3.05 or below would mean the angle swung through 0.
				assertTrue(Math.abs(tracker.getFilteredAngles()[0]) > 3.05);
			}
			assertEquals(-side * 3.1, tracker.getFilteredAngles()[0], 0.01);
		}
	}

	@Test
	public void gyroscopeIntegratesATurn() {
		OrientationTracker tracker = new OrientationTracker(activity);
		point(tracker, 0);
		tracker.onSensorChanged(event(gyroscope, 1_000_000_000L, 0, 0, 0));
		tracker.onSensorChanged(event(gyroscope, 1_500_000_000L, 0, 0, 1));
		tracker.run();
		// The events are 0.5 s apart at 1 rad/s about z, so 0.5 rad is integrated; the expected
		// azimuth is -0.98 * 0.5 = -0.49.
		assertEquals(-0.98 * 0.5, tracker.getFilteredAngles()[0], 0.01);
	}

	@Test
	public void failedRotationMatrixKeepsTheLastSteadyOrientation() {
		OrientationTracker tracker = new OrientationTracker(activity);
		point(tracker, 1.0);
		// A zero accelerometer reading, with no gravity at all, is followed by 300 passes that
		// must leave the azimuth at 1.0.
		tracker.onSensorChanged(event(accelerometer, 0, 0, 0, 0));
		for (int pass = 0; pass < 300; pass++) tracker.run();
		assertEquals(1.0, tracker.getFilteredAngles()[0], 0.01);
	}
}
