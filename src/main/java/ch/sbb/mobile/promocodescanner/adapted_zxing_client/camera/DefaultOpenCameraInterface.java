/*
 * Opens the device's first back-facing camera through the plain Camera.open() call.
 */
package ch.sbb.mobile.promocodescanner.adapted_zxing_client.camera;

import android.hardware.Camera;

final class DefaultOpenCameraInterface implements OpenCameraInterface {
	@Override
	public Camera open() {
		return Camera.open();
	}
}
