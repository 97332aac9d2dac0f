package ch.sbb.mobile.promocodescanner.adapted_zxing_client.camera;

import android.hardware.Camera;

/**
 * Abstraction over how a camera is opened.
 */
public interface OpenCameraInterface {
	/**
	 * Returns an opened camera, possibly null; the caller owns it and must release it.
	 */
	Camera open();
}
