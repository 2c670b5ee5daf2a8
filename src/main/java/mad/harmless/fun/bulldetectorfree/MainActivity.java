/*
 * Shows a meter and a warning light whose reading goes up as the fused heading (angle 0 of the
 * tracker's output) comes back to a heading captured when a volume key is pressed. In onResume, an
 * OrientationTracker is registered for accelerometer, gyroscope and magnetometer events and is
 * also scheduled on a Timer. Each timer run calls updateTilt on the timer thread, which writes the
 * volatile tilt. On the main thread, run reposts itself every 15 ms, eases smoothedTilt toward
 * tilt and sends the inverted value to both views. onPause stops the timer, the sensors and that
 * loop, and onResume builds them again.
 */
package mad.harmless.fun.bulldetectorfree;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Timer;

public class MainActivity extends Activity implements Runnable {
	private MeterView meter;
	private WarningLightView warningLight;
	private Timer timer;
	private Handler handler;
	private OrientationTracker orientationTracker;
	private volatile float tilt;
	private volatile boolean running;
	private boolean volumeKeyHeld;
	private float[] currentAngles, referenceAngles;
	private float smoothedTilt;
	private AdView adView;
	
	private void captureReference() {
		// getFilteredAngles returns a fresh copy, so the reference stays fixed while the tracker
		// keeps filtering.
		referenceAngles = orientationTracker.getFilteredAngles();
	}

	/**
	 * The gap in angle 0 from the reference, taken the short way round the -pi/pi wrap, is capped
	 * and scaled to 0..1. A gap of 0.2244 gives 0.5, and a gap of 0.44879895 or more gives 1. With
	 * no reference, tilt is 1.
	 */
	public void updateTilt() {
		currentAngles = orientationTracker.getFilteredAngles();
		if (referenceAngles != null) {
			float gap = Math.abs(referenceAngles[0] - currentAngles[0]);
			tilt = Math.min(Math.min(gap, (float) (2 * Math.PI) - gap), 0.44879895F) / 0.44879895F;
		}
		else
			tilt = 1;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean consumed = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Holding a key sends repeated ACTION_DOWN events, so this flag lets only the
				// first one capture a reference until the key is released.
				if (!volumeKeyHeld) {
					volumeKeyHeld = true;
					captureReference();
				}
			}
			else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (volumeKeyHeld) volumeKeyHeld = false;
			}
			// Volume events leave consumed true and are never passed to super, so these keys only
			// set the reference.
			break;
		default:
			consumed = super.dispatchKeyEvent(event);
			break;
		}
		return consumed;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);
		// The Handler is created on the main thread, so posts of this Runnable run on the UI
		// thread, where the views can be touched.
		handler= new Handler();
		FrameLayout layout = findViewById(R.id.adView);
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		layout.addView(adView);
		layout.requestLayout();
		adView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot take new tasks and a TimerTask cannot be scheduled twice, which
		// is why onResume builds a new Timer and a new tracker each time.
		timer.cancel();
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(orientationTracker);
		// Clearing running stops run from reposting itself, and removeCallbacks drops the post
		// that is already queued.
		running = false;
		handler.removeCallbacks(this);
	}

	public void onResume() {
		super.onResume();
		orientationTracker = new OrientationTracker(this);
        timer = new Timer();
        // The first filter step comes after 1 s and then every 10 ms on the Timer's own thread,
        // and each step ends by calling updateTilt.
        timer.scheduleAtFixedRate(orientationTracker, 1000, 10);
		meter = findViewById(R.id.mainActivity_detectorView);
		warningLight = findViewById(R.id.mainActivity_lightView);
		SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(orientationTracker, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(orientationTracker, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(orientationTracker, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
		running = true;
		handler.post(this);
	}

	@Override
	public void run() {
		// smoothedTilt moves toward tilt by at most 0.15 per frame. Going from 0 to a target of 1
		// it steps 0.15, 0.30 and so on to 0.90, then reaches 1.0 on the seventh 15 ms frame.
		smoothedTilt += Math.min(Math.max(tilt - smoothedTilt, -0.15f), 0.15f);
		// The value is inverted so the views read 1 when the heading matches the reference, and 0
		// when it is off by 0.449 or more or no reference has been taken.
		float inversed = 1f - smoothedTilt;
		meter.setValue(inversed);
		warningLight.setValue(inversed);
		if (running) handler.postDelayed(this, 15);
	}
}
