package ch.sbb.mobile.promocodescanner;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.sbb.mobile.android.lib.AbstractTabFragmentActivity;
import ch.sbb.mobile.android.lib.R;
import ch.sbb.mobile.android.lib.ticketing.util.TKTUtils;
import ch.sbb.mobile.promocodescanner.adapted_zxing_client.camera.CameraManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the camera preview and reads QR codes from its frames. Frames are decoded one at a time on
 * a worker thread; a read code is handed on like a link: sbbmobile links (ticket, promotion,
 * reservation) open ticketing, web addresses open the browser. Without a camera or without the
 * camera permission a message is shown instead.
 */
public class SbbCaptureFragment extends Fragment implements SurfaceHolder.Callback {

	private static final String TAG = SbbCaptureFragment.class.getSimpleName();
	private static final int REQUEST_CAMERA_PERMISSION = 4711;
	/** Time a result stays on screen before scanning goes on. */
	private static final long RESCAN_DELAY_MS = 2000;

	private CameraManager mCameraManager;
	private SurfaceView mPreviewView;
	private TextView mStatusView;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume uses it to choose between opening
	 * the camera now and waiting for the callback.
	 */
	private boolean mHasSurface = false;
	/**
	 * Permission is asked once per fragment instance, so a denial does not bring up the prompt on
	 * every resume.
	 */
	private boolean mPermissionRequested = false;

	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final QRCodeReader mReader = new QRCodeReader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.capture_fragment_layout, container, false);
		mPreviewView = (SurfaceView) v.findViewById(R.id.capturePreview);
		mStatusView = (TextView) v.findViewById(R.id.captureStatus);
		mStatusView.setText(R.string.scanner_hint);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new manager on every resume. onPause releases the camera of the previous one.
		mCameraManager = new CameraManager(getActivity());

		if (!hasCameraPermission()) {
			if (!mPermissionRequested) {
				// The activity resumes again once the user answered; then the camera starts
				mPermissionRequested = true;
				// Activity.requestPermissions exists from API 23 on. This is only reached there,
				// because hasCameraPermission is always true below 23.
				getActivity().requestPermissions(new String[] { android.Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			}
			mStatusView.setText(R.string.scanner_permission_denied);
			// Returns before the decode thread exists, so mDecodeHandler stays null. onPause copes
			// with that.
			return;
		}

		// A fresh decode thread per resume, quit again in onPause.
		mDecodeThread = new HandlerThread("DecodeThread");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());

		SurfaceHolder surfaceHolder = mPreviewView.getHolder();
		if (mHasSurface) {
			// The surface survived the pause, so surfaceCreated will not be called again
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	public void onPause() {
		// Drops pending result handling and the delayed rescan, so no frame is requested after the
		// camera is closed.
		mMainHandler.removeCallbacksAndMessages(null);
		if (mCameraManager != null) {
			// The preview is stopped before the camera is released, as closeDriver requires.
			mCameraManager.stopPreview();
			mCameraManager.closeDriver();
		}
		if (mDecodeThread != null) {
			mDecodeThread.quit();
			mDecodeThread = null;
			mDecodeHandler = null;
		}
		// If the surface already exists, the callback stays registered and onResume does not add
		// it again. Otherwise it is removed so onResume does not register it twice.
		if (!mHasSurface) {
			mPreviewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private boolean hasCameraPermission() {
		// Below API 23 permissions are granted at install, and checkSelfPermission is not
		// available.
		return Build.VERSION.SDK_INT < 23
				|| getActivity().checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Already open: a second surfaceCreated or resume does not reopen the camera.
		if (mCameraManager.isOpen()) {
			return;
		}
		try {
			if (!mCameraManager.openDriver(surfaceHolder)) {
				mStatusView.setText(R.string.scanner_no_camera);
				return;
			}
			mCameraManager.startPreview();
			mStatusView.setText(R.string.scanner_hint);
			// Only the first frame is requested here. Each later frame is requested after the
			// previous one was handled, so at most one frame is being decoded.
			requestFrame();
		} catch (IOException e) {
			Log.w(TAG, "Camera preview could not be shown", e);
			mStatusView.setText(R.string.scanner_camera_error);
		} catch (RuntimeException e) {
			// Camera.open throws when the camera is used by another app
			Log.w(TAG, "Camera could not be opened", e);
			mStatusView.setText(R.string.scanner_camera_error);
		}
	}

	private void requestFrame() {
		mCameraManager.requestPreviewFrame(mPreviewCallback);
	}

	private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			// Read once, because onPause sets the field to null. Frames arriving after that are
			// dropped.
			final Handler decodeHandler = mDecodeHandler;
			if (data == null || decodeHandler == null) {
				return;
			}
			// The size is read here rather than on the decode thread and travels with the frame.
			final int width = mCameraManager.getPreviewWidth();
			final int height = mCameraManager.getPreviewHeight();
			decodeHandler.post(new Runnable() {
				@Override
				public void run() {
					decode(data, width, height);
				}
			});
		}
	};

	/**
	 * Runs on the decode thread and hands the result (or the wish for the next frame) back to the
	 * main thread.
	 */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(mCameraManager.buildLuminanceSource(data, width, height)));
		try {
			result = mReader.decode(bitmap);
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			// The reader is reused for every frame, so its state is reset even when decoding
			// failed.
			mReader.reset();
		}

		final String text = (result != null) ? result.getText() : null;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The result may arrive after a pause or after the camera was closed. Then no
				// frame is requested.
				if (!isResumed() || mCameraManager == null || !mCameraManager.isOpen()) {
					return;
				}
				if (text == null) {
					requestFrame();
				} else {
					handleDecode(text);
				}
			}
		});
	}

	/**
	 * Hands a read code on: sbbmobile links and web addresses are opened, anything else is shown as
	 * not supported. Scanning goes on after a short pause.
	 */
	private void handleDecode(String text) {
		if (Log.isLoggable("sbbmobile", Log.DEBUG)) {
			Log.d(TAG, "Code read: " + text);
		}
		if (text.startsWith("sbbmobile") || text.startsWith("http://") || text.startsWith("https://")) {
			mStatusView.setText(text);
			// The hosting activity must be an AbstractTabFragmentActivity, or this cast throws.
			TKTUtils.openURL(text, (AbstractTabFragmentActivity) getActivity());
		} else {
			mStatusView.setText(getString(R.string.scanner_unknown_code, text));
		}
		// No frame is requested until this runs, so the same code is not read again while the
		// result is shown. onPause removes this callback.
		mMainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isResumed() && mCameraManager.isOpen()) {
					mStatusView.setText(R.string.scanner_hint);
					requestFrame();
				}
			}
		}, RESCAN_DELAY_MS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the camera twice for one surface.
		if (!mHasSurface) {
			mHasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume waits for surfaceCreated again.
		mHasSurface = false;
	}
}
