/*
 * Registers the three sensors, starts MainActivity, lets both clocks run for 1.5 seconds and
 * writes a PNG of the drawn window. It asserts nothing, so it passes whenever these steps run
 * without throwing.
 */
package mad.harmless.fun.bulldetectorfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the app under Robolectric as a phone would (create, start, resume, visible), lets it run a
 * moment and saves what the screen shows to target/screen.png. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Added before the activity is built, as in MainActivityTest.
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD})
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The tracker's timer runs in real time and the main looper in Robolectric's clock: run both.
		for (int frame = 0; frame < 100; frame++) {
			// 100 frames of 15 ms advance each clock by 1.5 s.
			Thread.sleep(15);
			ShadowLooper.idleMainLooper(15, TimeUnit.MILLISECONDS);
		}
		View screen = activity.getWindow().getDecorView();
		// Sized to the laid-out window; native graphics mode fills it with real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved the screen to target/screen.png");
	}
}
