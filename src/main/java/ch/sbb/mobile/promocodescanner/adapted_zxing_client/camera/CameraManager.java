package ch.sbb.mobile.promocodescanner.adapted_zxing_client.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens, configures, previews and releases the back camera, and hands single preview frames (NV21)
 * to a callback for decoding. All methods are meant to be called from the main thread.
 */
public final class CameraManager {

	private static final String TAG = CameraManager.class.getSimpleName();

	/** Preview sizes above this width bring no benefit for reading codes and cost decode time. */
	private static final int MAX_PREVIEW_WIDTH = 1280;

	private final Context mContext;
	private final OpenCameraInterface mOpenCameraInterface;
	private Camera mCamera;
	private boolean mPreviewing;
	private int mPreviewWidth;
	private int mPreviewHeight;

	public CameraManager(Context context) {
		mContext = context;
		mOpenCameraInterface = new DefaultOpenCameraInterface();
	}

	/**
	 * Opens the camera (if not open yet), configures it and shows the preview in the given surface.
	 *
	 * @return false if the device has no camera to open
	 * @throws IOException if the preview surface cannot be used
	 * @throws RuntimeException if the camera is in use or cannot be opened
	 */
	public synchronized boolean openDriver(SurfaceHolder holder) throws IOException {
		// With a camera already open, only the surface is rebound; configuration happens once per
		// open.
		Camera camera = mCamera;
		if (camera == null) {
			camera = mOpenCameraInterface.open();
			// No camera to open: the caller gets false rather than an exception.
			if (camera == null) {
				return false;
			}
			mCamera = camera;
			configure(camera);
		}
		camera.setPreviewDisplay(holder);
		return true;
	}

	public synchronized boolean isOpen() {
		return mCamera != null;
	}

	/**
	 * Releases the camera; the preview must be stopped before.
	 */
	public synchronized void closeDriver() {
		if (mCamera != null) {
			// Setting the field to null makes isOpen false and lets openDriver open the camera
			// again.
			mCamera.release();
			mCamera = null;
		}
	}

	public synchronized void startPreview() {
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (mCamera != null && mPreviewing) {
			// Clears a pending one-shot callback so no frame is delivered after the preview stops.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	/**
	 * Asks for the next preview frame, which is handed once to the callback (on the main thread).
	 */
	public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
		// Does nothing on a closed or stopped camera, so a late request has no effect.
		if (mCamera != null && mPreviewing) {
			mCamera.setOneShotPreviewCallback(callback);
		}
	}

	public synchronized int getPreviewWidth() {
		return mPreviewWidth;
	}

	public synchronized int getPreviewHeight() {
		return mPreviewHeight;
	}

	/**
	 * Wraps a preview frame for zxing. The luminance (Y) plane of NV21 comes first, so the whole
	 * frame is used as it is.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// Width and height must be the preview size the frame was taken at. Its first width*height
		// bytes are the luminance plane.
		return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
	}

	private void configure(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();

		// Continuous focus keeps codes sharp without autofocus calls; plain auto focus otherwise
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null) {
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}

		// The largest preview size not wider than MAX_PREVIEW_WIDTH
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			Camera.Size best = null;
			for (Camera.Size size : sizes) {
				// Compared by area. Equal areas keep the size listed first. If no size is narrow
				// enough, best stays null and the camera's default size is kept.
				if (size.width <= MAX_PREVIEW_WIDTH && (best == null || size.width * size.height > best.width * best.height)) {
					best = size;
				}
			}
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
			}
		}

		try {
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			// Some cameras refuse a combination; the defaults still work for reading codes
			Log.w(TAG, "Camera rejected parameters, using its defaults", e);
		}

		// Read back after setParameters, because the camera may have refused the values. This is
		// the size frames really have.
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		mPreviewWidth = previewSize.width;
		mPreviewHeight = previewSize.height;

		// The sensor is mounted in landscape; turn the preview upright in portrait
		if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Only the display is rotated. Frames keep the sensor orientation and the size read
			// above.
			camera.setDisplayOrientation(90);
		}
	}
}
