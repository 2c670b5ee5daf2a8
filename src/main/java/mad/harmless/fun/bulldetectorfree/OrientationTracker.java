package mad.harmless.fun.bulldetectorfree;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Integrates an orientation by fusing a gyroscope rotation estimate
 * with a steady rotation estimate inferred from the accelerometer
 * and magnetometer.
 *
 */
public class OrientationTracker extends TimerTask implements
		SensorEventListener {
	private float[] gyro = new float[3]; // gyroscope rate corresponding to x,y,z axes
	private float[] rotationMatrix = new float[9]; // estimate the orientation from the gyroscope data
	private float[] orientation = new float[3]; // estimate of the orientation vector from the rotation matrix.
	private float[] magneticField = new float[3];
	private float[] gravity = new float[3];
	// The orientation vector corresponding to the last accelerometer and
	// magnetometer measurement.
	private float[] accelOrientation = new float[3];
	private float[] filteredAngles = new float[3];
	private static final float FILTER_COEFFICIENT = 0.98f;
	private long lastTimestamp;
	private boolean firstRun = true;
	private float[] accelRotationMatrix = new float[9];
	private Timer timer = new Timer();

	private final MainActivity activity;

	public OrientationTracker(MainActivity activity) {
		this.activity = activity;
		orientation[0] = 0.0f;
		orientation[1] = 0.0f;
		orientation[2] = 0.0f;
		rotationMatrix[0] = 1.0f;
		rotationMatrix[1] = 0.0f;
		rotationMatrix[2] = 0.0f;
		rotationMatrix[3] = 0.0f;
		rotationMatrix[4] = 1.0f;
		rotationMatrix[5] = 0.0f;
		rotationMatrix[6] = 0.0f;
		rotationMatrix[7] = 0.0f;
		rotationMatrix[8] = 1.0f;
	}

	/**
	 * Builds the rotation quaternion (x, y, z, w) for one gyro sample. timeFactor is dT/2, so
	 * sinOmega and cosOmega are of half the turned angle. Below 1e-9 the axis stays zero and the
	 * result is (0, 0, 0, cos).
	 */
	private void computeGyroDelta(float[] gyro, float[] deltaQuaternion,
			float timeFactor) {

		float omega;
		float sinOmega;
		float cosOmega;
		float[] axis = new float[3];

		omega = (float) Math.sqrt(gyro[0] * gyro[0] + gyro[1] * gyro[1] + gyro[2]
				* gyro[2]);

		if (omega > 0.000000001f) {
			axis[0] = gyro[0] / omega;
			axis[1] = gyro[1] / omega;
			axis[2] = gyro[2] / omega;
		}

		omega *= timeFactor;
		sinOmega = (float) Math.sin(omega);
		cosOmega = (float) Math.cos(omega);

		deltaQuaternion[0] = sinOmega * axis[0];
		deltaQuaternion[1] = sinOmega * axis[1];
		deltaQuaternion[2] = sinOmega * axis[2];
		deltaQuaternion[3] = cosOmega;
	}

	/**
	 * Converts orientation angles (azimuth, pitch, roll) to a 3x3 rotation
	 * matrix, computed as Rz * (Rx * Ry).
	 * 
	 * @param angles
	 * @return a 9 dimensional single array representation of the 3x3 rotation matrix.
	 */
	private float[] eulerToMatrix(float[] angles) {
		// angles[0] feeds rZ, angles[1] feeds rX and angles[2] feeds rY.
		float azimuth = angles[0];
		float pitch = angles[1];
		float roll = angles[2];

		float sX  = (float)Math.sin(pitch);
		float cX  = (float)Math.cos(pitch);
		float sY  = (float)Math.sin(roll);
		float cY  = (float)Math.cos(roll);
		float sZ  = (float)Math.sin(azimuth);
		float cZ  = (float)Math.cos(azimuth);

		float[] rX = new float[9];
		float[] rY = new float[9];
		float[] rZ = new float[9];         
		rX[0] = 1.0f;rX[1] = 0.0f;rX[2] = 0.0f; rX[3] = 0.0f; rX[4] = cX; rX[5] = sX; rX[6] = 0.0f;rX[7] = -sX;rX[8] = cX;
		rY[0] = cY;  rY[1] = 0.0f;rY[2] = sY;  rY[3] = 0.0f; rY[4] = 1.0f; rY[5] = 0.0f; rY[6] = -sY;rY[7] = 0.0f;rY[8] = cY;
		rZ[0] = cZ;  rZ[1] = sZ;  rZ[2] = 0.0f;rZ[3] = -sZ;  rZ[4] = cZ;  rZ[5] = 0.0f;rZ[6] = 0.0f;rZ[7] = 0.0f;rZ[8] = 1.0f;

		return multiplyMatrices(rZ, multiplyMatrices(rX,rY));

	}

	/**
	 * Row-major 3 x 3 product m1 * m2 into a new array; neither input is changed.
	 */
	private float[] multiplyMatrices(float[] m1, float[] m2) {
		float[] result = new float[9];
		result[0] = m1[0] * m2[0] + m1[1] * m2[3] + m1[2] * m2[6];
		result[1] = m1[0] * m2[1] + m1[1] * m2[4] + m1[2] * m2[7];
		result[2] = m1[0] * m2[2] + m1[1] * m2[5] + m1[2] * m2[8];

		result[3] = m1[3] * m2[0] + m1[4] * m2[3] + m1[5] * m2[6];
		result[4] = m1[3] * m2[1] + m1[4] * m2[4] + m1[5] * m2[7];
		result[5] = m1[3] * m2[2] + m1[4] * m2[5] + m1[5] * m2[8];

		result[6] = m1[6] * m2[0] + m1[7] * m2[3] + m1[8] * m2[6];
		result[7] = m1[6] * m2[1] + m1[7] * m2[4] + m1[8] * m2[7];
		result[8] = m1[6] * m2[2] + m1[7] * m2[5] + m1[8] * m2[8];

		return result;
	}

	/**
	 * When getRotationMatrix returns false, accelOrientation keeps its previous values.
	 */
	public void updateAccelMagOrientation() {
		// update angles based on accelerometer and magnetometer outputs
		if (SensorManager.getRotationMatrix(accelRotationMatrix, null, gravity, magneticField)) {
			SensorManager.getOrientation(accelRotationMatrix, accelOrientation);	
		}
	}

	public void fuseGyroscope(final SensorEvent event) {
		if (accelOrientation == null) return;

		// Runs once. If no accelerometer reading has succeeded yet, accelOrientation is still all
		// zeros and the start matrix is the identity.
		if (firstRun) {
			// Initialize the orientation estimate to our initial guess
			// based purely on accelerometer / magnetometer-derived angles.
			float[] initialRotation = eulerToMatrix(accelOrientation);
			rotationMatrix = multiplyMatrices(rotationMatrix,initialRotation);
			firstRun = false;
		}

		final float dT;
		float dTheta[] = new float[4];
		// On the first gyro event there is no dT, so dTheta stays all zeros and
		// getRotationMatrixFromVector turns it into the identity; only the timestamp is recorded.
		// Timestamps are in nanoseconds, and 1.0E-09 converts dT to seconds.
		if (lastTimestamp != 0) {
			dT = (event.timestamp - lastTimestamp) * 1.0E-09f;
			System.arraycopy(event.values, 0, gyro, 0, 3);
			computeGyroDelta(gyro, dTheta, dT / 2.0f);
		}
		lastTimestamp = event.timestamp;
		// Convert the delta quaternion output to a rotation matrix
		float[] deltaMatrix = new float[9];
		SensorManager.getRotationMatrixFromVector(deltaMatrix,dTheta);
		// Multiply the rotation matrix with the current orientation estimate.
		rotationMatrix = multiplyMatrices(rotationMatrix,deltaMatrix);
		// Convert the new 3x3 orientation estimate to and inclination/azimuth/roll vector.
		SensorManager.getOrientation(rotationMatrix, orientation);
	}

	/**
	 * Returns a copy, so the caller's array is not overwritten by the next filter pass.
	 */
	float[] getFilteredAngles() {
		float[] result = new float[3];
		System.arraycopy(filteredAngles, 0, result, 0, 3);
		return result;
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// have to override, but not using.
		return;
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {

		// Accelerometer readings recompute accelOrientation at once. Magnetometer readings are
		// only stored and take effect on the next accelerometer reading.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			System.arraycopy(event.values, 0, gravity, 0, 3);
			updateAccelMagOrientation();
			break;

		case Sensor.TYPE_GYROSCOPE:
			fuseGyroscope(event);
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			System.arraycopy(event.values, 0, magneticField, 0, 3);
			break;
		}
	}

	/**
	 * Complementary filter weighting the gyro estimate 98% and the accelerometer/magnetometer
	 * estimate 2%. It runs every 10 ms on the timer thread.
	 */
	@Override
	public synchronized void run() {
		// when this task is run by the timer, use
		// a complementary filter to fuse the gyro orientation with
		// the magnetometer/accelerometer-based "steady state"
		// orientation estimate.

		// must handle azimuth wrap-around correctly.  If the two readings're on opposite sides of the -Pi/Pi rad boundary,
		// need to temporarily correct the angle to the other side of 0 rad to compute a meaningful azimuth.

		if ((orientation[0] < -0.5 * Math.PI) && (accelOrientation[0] > 0.0)) {
			// For example, orientation -3.0 and accel 3.0 give 0.98 * 3.2832 + 0.02 * 3.0 =
			// 3.2775, which is above pi, so it wraps to -3.0057.
			filteredAngles[0] = (float) (FILTER_COEFFICIENT
					* (orientation[0] + 2.0 * Math.PI) + (1.0f - FILTER_COEFFICIENT)
					* accelOrientation[0]);
			filteredAngles[0] -= (filteredAngles[0] > Math.PI) ? 2.0 * Math.PI : 0;
		} 
		else if ((accelOrientation[0] < -0.5 * Math.PI) && (orientation[0] > 0.0)) {
			filteredAngles[0] = (float) (FILTER_COEFFICIENT * orientation[0] + (1.0 - FILTER_COEFFICIENT)
					* (accelOrientation[0] + 2.0 * Math.PI));
			filteredAngles[0] -= (filteredAngles[0] > Math.PI) ? 2.0 * Math.PI : 0;
		} 
		else {
			filteredAngles[0] = (float) (FILTER_COEFFICIENT * orientation[0] + (1.0f - FILTER_COEFFICIENT)
					* accelOrientation[0]);
		}

		// Pitch and roll use the same wrap handling as azimuth.
		if ((orientation[1] < -0.5 * Math.PI) && (accelOrientation[1] > 0.0)) {
			filteredAngles[1] = (float) (FILTER_COEFFICIENT
					* (orientation[1] + 2.0 * Math.PI) + (1.0f - FILTER_COEFFICIENT)
					* accelOrientation[1]);
			filteredAngles[1] -= (filteredAngles[1] > Math.PI) ? 2.0 * Math.PI : 0;
		} 
		else if ((accelOrientation[1] < -0.5 * Math.PI) && (orientation[1] > 0.0)) {
			filteredAngles[1] = (float) (FILTER_COEFFICIENT * orientation[1] + (1.0 - FILTER_COEFFICIENT)
					* (accelOrientation[1] + 2.0 * Math.PI));
			filteredAngles[1] -= (filteredAngles[1] > Math.PI) ? 2.0 * Math.PI : 0;
		} 
		else {
			filteredAngles[1] = (float) (FILTER_COEFFICIENT * orientation[1] + (1.0f - FILTER_COEFFICIENT)
					* accelOrientation[1]);
		}

		if ((orientation[2] < -0.5 * Math.PI) && (accelOrientation[2] > 0.0)) {
			filteredAngles[2] = (float) (FILTER_COEFFICIENT
					* (orientation[2] + 2.0 * Math.PI) + (1.0f - FILTER_COEFFICIENT)
					* accelOrientation[2]);
			filteredAngles[2] -= (filteredAngles[2] > Math.PI) ? 2.0 * Math.PI : 0;
		} 
		else if ((accelOrientation[2] < -0.5 * Math.PI) && (orientation[2] > 0.0)) {
			filteredAngles[2] = (float) (FILTER_COEFFICIENT * orientation[2] + (1.0 - FILTER_COEFFICIENT)
					* (accelOrientation[2] + 2.0 * Math.PI));
			filteredAngles[2] -= (filteredAngles[2] > Math.PI) ? 2.0 * Math.PI : 0;
		} 
		else {
			filteredAngles[2] = FILTER_COEFFICIENT * orientation[2] + (1.0f - FILTER_COEFFICIENT)
					* accelOrientation[2];
		}

		// overwrite gyro matrix and orientation with filtered value.
		rotationMatrix = eulerToMatrix(filteredAngles);
		// Copying back makes the next gyro integration start from the filtered angles, so gyro
		// drift cannot build up between passes.
		System.arraycopy(filteredAngles, 0, orientation, 0, 3);

		// use the fused data
		activity.updateTilt();
	}
}
