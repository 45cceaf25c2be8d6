/*
 * Shows a live back-camera preview and lets the user either take a still JPEG or record an MP4,
 * then hands the result back to the calling activity. The caller must pass a File in the
 * "cameraFile" extra: picture bytes are written to it, and videos are written into its parent
 * folder. On every resume the opener Runnable runs on the main thread, opens the first back camera
 * that opens, and gives it to the inner Preview, which sets sizes, focus and orientation and arms
 * the shutter button; onPause releases the camera and recorder again. After a capture the shutter
 * and cancel buttons become send and discard. Recordings go through a viewer activity whose OK
 * result returns the video URI as this activity's result.
 */
package com.selreto.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.R;

public class CameraActivity extends AppCompatActivity {

    /**
     * Request code sent with the RECORD_AUDIO request that the permission dialog's Continue button
     * makes.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 500;
    /**
     * Request code for the video viewer; onActivityResult sends the recording only when this code
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_VIDEO_SEND = 100;
    /**
     * mTempFile is the caller's target for JPEG bytes. mTempVideoRecordingFile is replaced by
     * createOutputFile each time a recording is prepared, and is then read by the preview, send
     * and delete steps.
     */
    private File mTempFile, mTempVideoRecordingFile;
    private FloatingActionButton mTakePicture, mCancel, mFlashButton, mRecordVideo;
    private ProgressBar mProgressBar;
    private ConstraintLayout mCameraRoot;
    private SurfaceView mSurfacePreview;
    private Camera.PictureCallback mPictureCallbackJpeg;
    private Camera.ShutterCallback mShutterCallback;
    /**
     * Never started as a thread: onResume and the discard button post it to mCameraHandler, so its
     * run() executes on the main thread each time.
     */
    private Thread mOpenCameraThread;
    private Preview mPreview;
    SeekBar mZoomController;
    private TextView mTimerTextView;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper, and everything posted here runs on the UI thread, including the Thread objects.
     */
    private Handler mCameraHandler = new Handler();
    Camera mCamera;
    /**
     * mPictureTaken becomes true after a capture and false again when Preview receives a camera;
     * isRecording decides which branch the record button takes.
     */
    private boolean mPictureTaken, isRecording = false, mIsFocusing;
    /**
     * Holds the last decoded capture and is recycled before the next decode, so at most one
     * capture bitmap is kept.
     */
    private Bitmap mBitmap;
    private Runnable updateTimerThread;
    private MediaRecorder mMediaRecorder;
    /**
     * Uptime at the start of recording; the timer shows the difference from this value.
     */
    private long recordingStartTime = 0L;
    private ContentResolver mContentResolver;

    /**
     * Span of the previous pinch start, in pixels; each new pinch is measured against it.
     */
    private float previousSpan;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Make sure the camera screen does not go to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mTakePicture = findViewById(R.id.camera_activity_take_picture);
        mCancel = findViewById(R.id.camera_activity_cancel);
        mSurfacePreview = findViewById(R.id.camera_activity_preview);
        mProgressBar = findViewById(R.id.camera_activity_progress);
        mCameraRoot = findViewById(R.id.camera_activity_root);
        mZoomController = findViewById(R.id.camera_activity_zoom_controller);
        mFlashButton = findViewById(R.id.camera_activity_flash_button);
        mRecordVideo = findViewById(R.id.camera_activity_record_video);
        mTimerTextView = findViewById(R.id.camera_activity_timer_textview);

        // Toggles recording on the main thread. Stopping releases the recorder before lock(),
        // because the camera can only be locked again once the recorder no longer holds it.
        mRecordVideo.setOnClickListener(v -> mCameraHandler.post(new Thread(() -> {
            if (isRecording) {
                // stop recording and release camera
                boolean recorded = true;
                try {
                    // stop() throws a RuntimeException when nothing valid was captured, for
                    // example after a very short tap; the file is then deleted and no preview
                    // opens.
                    mMediaRecorder.stop();  // stop the recording
                } catch (RuntimeException e) {
                    // No valid data was captured, so there is no video to show
                    recorded = false;
                    mTempVideoRecordingFile.delete();
                }
                releaseMediaRecorder(); // release the MediaRecorder object
                mCamera.lock();         // take camera access back from MediaRecorder

                // Remove the timer callbacks
                mCameraHandler.removeCallbacks(updateTimerThread);

                mTimerTextView.setText("");
                mRecordVideo.setImageResource(R.drawable.ic_videocam_white_24dp);
                isRecording = false;
                if (recorded) {
                    showVideoPreview();
                }
                mTakePicture.setVisibility(View.VISIBLE);
                mFlashButton.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.VISIBLE);
            } else {
                // Returns false and shows a dialog when the permission is missing, so after
                // granting it the user has to tap record again.
                if (checkAndRequestAudioRecordingPermission()) {
                    // initialize video camera
                    if (prepareVideoRecorder()) {
                        // Camera is available and unlocked, MediaRecorder is prepared
                        mMediaRecorder.start();

                        // Start recording time
                        recordingStartTime = SystemClock.uptimeMillis();
                        // A zero delay makes the first timer tick run at once; the timer then
                        // reposts itself.
                        mCameraHandler.postDelayed(updateTimerThread, 0);
                        mRecordVideo.setImageResource(R.drawable.ic_stop_white_36dp);
                        isRecording = true;
                        // While recording, only the stop button stays reachable; the stop path and
                        // showRecordingStopped make these controls visible again.
                        mTakePicture.setVisibility(View.GONE);
                        mFlashButton.setVisibility(View.GONE);
                        mCancel.setVisibility(View.GONE);
                    } else {
                        // prepare didn't work, release the camera
                        releaseMediaRecorder();
                        Toast.makeText(this, R.string.camera_activity_video_recording_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        })));

        previousSpan = 0; // Reset start span for each onCreate

        // Screen density, used to scale pinch gestures
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Dividing the span change by densityDpi turns pixels into inches, so a pinch covers the
        // same distance on any screen.
        float densityDpi = displayMetrics.densityDpi;

        ScaleGestureDetector SGD = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Example with a max of 100 and densityDpi 420: the span grows by 21 px,
                // 21/420*100 = 5, which is under 10, so zoom goes up 5 steps. A growth of 84 px
                // gives 20, which is not under 10, so it is ignored, but previousSpan still
                // advances.
                float newSpan = detector.getCurrentSpan();
                float delta = newSpan - previousSpan;
                float scaledDelta = (delta / densityDpi) * mProgressBar.getMax();
                if (Math.abs(scaledDelta) < mProgressBar.getMax() * 0.1) { // Don't allow large jumps
                    mZoomController.setProgress(mZoomController.getProgress() + (int) scaledDelta);
                }
                previousSpan = newSpan;
                // Returning false tells the detector not to continue the gesture, so onScale is
                // never called and zoom changes only when a pinch begins.
                return false;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return false;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {

            }
        });

        mSurfacePreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the preview goes to the scale detector and is consumed, so the
                // surface reacts to no other touch gesture.
                SGD.onTouchEvent(event);
                return true;
            }
        });

        // Stays disabled until Preview.setCamera has started the preview.
        mTakePicture.setEnabled(false);

        // First binding; Preview.setCamera and showImagePreview replace this listener as the
        // screen changes mode.
        mCancel.setOnClickListener(view -> cancelCameraActivity());

        mFlashButton.setOnClickListener(view -> {
            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                // Cycles ON -> AUTO -> OFF -> ON. A mode outside these three leaves params as they
                // were, but they are still written back. A camera without flash reports no mode;
                // no case matches then.
                switch (String.valueOf(params.getFlashMode())) {
                    case Camera.Parameters.FLASH_MODE_ON:
                        // switch to auto
                        mFlashButton.setImageResource(R.drawable.baseline_flash_auto_white_48);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        break;
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        // switch to off
                        mFlashButton.setImageResource(R.drawable.baseline_flash_off_white_48);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        // switch to on
                        mFlashButton.setImageResource(R.drawable.baseline_flash_on_white_48);
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        break;
                }
                mCamera.setParameters(params);
            }
        });

        // Marks the surface content as secure, which keeps it out of screenshots and off
        // non-secure displays.
        mSurfacePreview.setSecure(true);

        // JPEG callback; takePicture passes null for the raw callback, so only the compressed
        // image arrives.
        mPictureCallbackJpeg = this::showImagePreview;

        Intent intent = getIntent();

        // finish() does not return from onCreate, so the listeners below are set up even when the
        // extra is missing.
        if (intent != null && intent.hasExtra("cameraFile")) {
            mTempFile = (File) getIntent().getSerializableExtra("cameraFile");
        } else {
            Toast.makeText(this, R.string.import_camera_image_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        mShutterCallback = () -> Log.e("onShutter", "Shutter Closed");

        // Disabling the button before takePicture stops a second tap while capture is running;
        // showImagePreview enables it again as the send button.
        mTakePicture.setOnClickListener(view -> {
            mTakePicture.setEnabled(false);
            mCamera.takePicture(mShutterCallback, null, mPictureCallbackJpeg);
        });

        // Builds a new Preview on each run, then walks the camera ids in order. A back camera that
        // fails to open is skipped and the loop goes on to the next back camera.
        mOpenCameraThread = new Thread(() -> {
            mPreview = new Preview(this, mSurfacePreview);

            // Try opening the back camera
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        if (safeCameraOpen(i)) {
                            // setCamera configures the parameters, binds the surface and starts
                            // the preview.
                            mPreview.setCamera(mCamera);

                            // Change the on-screen zoom bar to match depending on zoom support
                            Camera.Parameters parameters = mCamera.getParameters();

                            // Flash icon sync and zoom bar setup happen only on cameras with zoom;
                            // without zoom the bar is hidden and the flash button keeps the
                            // visibility the layout gives it.
                            if (parameters.isZoomSupported()) {
                                int maxZoom = parameters.getMaxZoom();
                                parameters.getZoomRatios();

                                // This switch only matches the icon to the current mode; params is
                                // never written back. setCamera has just set FLASH_MODE_OFF, so on
                                // a camera with flash the off icon is shown.
                                Camera.Parameters params = mCamera.getParameters();
                                // A camera without flash reports no mode; no case matches then.
                                switch (String.valueOf(params.getFlashMode())) {
                                    case Camera.Parameters.FLASH_MODE_ON:
                                        mFlashButton.setImageResource(R.drawable.baseline_flash_on_white_48);
                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                        break;
                                    case Camera.Parameters.FLASH_MODE_AUTO:
                                        mFlashButton.setImageResource(R.drawable.baseline_flash_auto_white_48);
                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                                        break;
                                    case Camera.Parameters.FLASH_MODE_OFF:
                                        mFlashButton.setImageResource(R.drawable.baseline_flash_off_white_48);
                                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                        break;
                                }

                                mFlashButton.setVisibility(View.VISIBLE);
                                mZoomController.setVisibility(View.VISIBLE);
                                mZoomController.setProgress(0);
                                // The bar runs from 0 to maxZoom, the same index range that
                                // Camera.Parameters.setZoom accepts.
                                mZoomController.setMax(maxZoom);
                                mZoomController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (mCamera != null) {
                                            // Reads the current parameters, so settings changed
                                            // since the camera opened are kept.
                                            Camera.Parameters current = mCamera.getParameters();
                                            current.setZoom(progress);
                                            mCamera.setParameters(current);
                                            mCamera.startPreview();
                                        }
                                        // setTooltipText exists only from API level 26.
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            mZoomController.setTooltipText(String.valueOf(progress));
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                });
                            } else {
                                mZoomController.setVisibility(View.GONE);
                            }
                            // Stops the search after the first back camera that opened and was
                            // configured.
                            break;
                        }
                    } catch (Exception e) {
                        // An exception skips the break, so the loop goes on to any later back
                        // camera.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });

        mContentResolver = getContentResolver();

        // Example: 125000 ms since the start gives 125 seconds, 2 minutes and 5 seconds, shown as
        // "02" and "05". It reposts itself with no delay until the stop path, onPause or the
        // size-limit handler removes it.
        updateTimerThread = new Runnable() {
            private long timeInMilliseconds = 0;
            public void run() {
                timeInMilliseconds = SystemClock.uptimeMillis() - recordingStartTime;
                int seconds = (int) (timeInMilliseconds / 1000);
                int minutes = seconds / 60;

                seconds = seconds % 60;
                if (mTimerTextView != null) {
                    mTimerTextView.setText(getString(R.string.camera_activity_video_duration, String.format("%02d", minutes), String.format("%02d", seconds)));
                }
                mCameraHandler.postDelayed(this, 0);
            }
        };
    }

    /**
     * Wraps the recording in a content URI through the FileProvider authority, takes the MIME type
     * from the resolver and grants read access. The viewer's answer comes back to onActivityResult
     * under REQUEST_VIDEO_SEND.
     */
    private void showVideoPreview() {
        Intent intent = new Intent(this, FileViewerActivity.class);

        Uri videoUri = FileProvider.getUriForFile(this, "com.selreto.H10P.FileProvider", mTempVideoRecordingFile);
        intent.setDataAndType(videoUri, mContentResolver.getType(videoUri));
        intent.putExtra("showSendBtn", true);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_VIDEO_SEND);
    }

    /**
     * Returns the recording's content URI and type to the caller as RESULT_OK and closes the
     * camera screen.
     */
    private void sendVideoRecording() {
        Intent resultIntent = new Intent();
        Uri videoUri = FileProvider.getUriForFile(this, "com.selreto.H10P.FileProvider", mTempVideoRecordingFile);
        resultIntent.setDataAndType(videoUri, mContentResolver.getType(videoUri));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause; onResume posts the opener again. A recording that is running is not
        // stopped: the recorder is released and only the timer and controls are reset, with no
        // preview.
        releaseCameraAndPreview();
        if (isRecording) {
            mCameraHandler.removeCallbacks(updateTimerThread);
            showRecordingStopped();
        }
    }

    /** The record button, the timer and the controls hidden while recording, as before recording. */
    private void showRecordingStopped() {
        mTimerTextView.setText("");
        mRecordVideo.setImageResource(R.drawable.ic_videocam_white_24dp);
        isRecording = false;
        mTakePicture.setVisibility(View.VISIBLE);
        mFlashButton.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first resume as well, so this is where the camera is first opened.
        mCameraHandler.post(mOpenCameraThread);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including the viewer being backed out of, keeps the
        // user on the camera screen.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_VIDEO_SEND:
                sendVideoRecording();
                break;
        }
    }

    /**
     * Reads the DATA column of the first row the query returns. Returns null only when the
     * resolver gives no cursor.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else return null;
    }

    /**
     * Copies in 1 KiB chunks. An IOException is printed and not rethrown, so the output can be
     * left partly written.
     */
    private void createTempFile(File in, File out) {
        BufferedInputStream fis = null;
        BufferedOutputStream fos = null;

        try {
            fis = new BufferedInputStream(new FileInputStream(in));
            fos = new BufferedOutputStream(new FileOutputStream(out));
            byte[] buffer = new byte[1024];

            int length;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when open() gave a non-null camera. Exceptions, such as the camera being
     * held elsewhere, are reported and give false.
     */
    private boolean safeCameraOpen(int id) {
        try {
            mCamera = Camera.open(id);
            return (mCamera != null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    private void releaseCameraAndPreview() {
        // Expects the opener to have run once, since mPreview is created there; setCamera(null)
        // falls outside its non-null branch and changes nothing.
        mPreview.setCamera(null);

        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        releaseMediaRecorder();
    }

    /**
     * Releases the camera before finishing so the next camera user can open it.
     */
    private void cancelCameraActivity() {
        releaseCameraAndPreview();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Writes the JPEG to the caller's file and returns RESULT_OK with an empty intent, so the
     * caller has to read the file it supplied. It runs on the main thread. On failure a toast
     * shows and the user stays in review mode.
     */
    private void sendImage(final byte[] data) {
        Intent intent = new Intent();

        mCameraHandler.post(new Thread(() -> {
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(mTempFile))) {
                bos.write(data);
                bos.flush();
                bos.close();
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(this, R.string.import_camera_image_error, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Switches to review mode: cancel becomes discard, the shutter becomes send for this capture's
     * bytes, and the flash and zoom controls are hidden.
     */
    private void showImagePreview(final byte[] data, final Camera camera) {
        mPictureTaken = true;

        mCancel.setImageResource(R.drawable.ic_delete_white_24dp);
        mCancel.setOnClickListener(view -> {
            // Releases the camera and re-runs the opener instead of finishing, so the user can
            // take another picture.
            releaseCameraAndPreview();
            mCameraHandler.post(mOpenCameraThread);
        });
        mTakePicture.setEnabled(true);
        mTakePicture.setImageResource(R.drawable.ic_send_white_24dp);
        mTakePicture.setOnClickListener(view -> {
            sendImage(data);
        });

        mFlashButton.setVisibility(View.GONE);
        mZoomController.setVisibility(View.GONE);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas(Bitmap) accepts only a mutable bitmap, so the decoder is asked for one.
        options.inMutable = true;

        if (mBitmap != null) {
            mBitmap.recycle();
        }

        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        mSurfacePreview.draw(new Canvas(mBitmap));

        try {
            // A failure here is logged and reported; review mode stays as set above.
            camera.stopPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // reset() before release(); setting the field to null makes later calls do nothing, so
            // onPause, the stop path and the size limit can all call this.
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
        }
    }

    /**
     * Only checks the permission; it does not wait for the user's answer. When the permission is
     * missing it returns false at once and shows a dialog whose Continue button asks for it.
     */
    private boolean checkAndRequestAudioRecordingPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this, R.style.H10Theme_AlertDialogue)
                    .setTitle(R.string.permission_denied_title)
                    .setMessage(getString(R.string.permission_video_record_audio, getString(R.string.app_name)))
                    .setNegativeButton(R.string.dismiss, (dialogInterface, which) -> dialogInterface.dismiss())
                    .setPositiveButton(R.string.continue_text, (dialogInterface, which) -> ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION))
                    .setCancelable(false)
                    .show();
            return false;
        }

        return true;
    }

    /**
     * The steps have to run in this order: MediaRecorder needs sources set before the profile, the
     * profile before the output file, and everything before prepare(). The camera must be unlocked
     * before setCamera.
     */
    private boolean prepareVideoRecorder() {
        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));


        // Step 4: Set output file
        mMediaRecorder.setOutputFile(createOutputFile().toString());

        // Step 5: Set the preview output
        mMediaRecorder.setPreviewDisplay(mSurfacePreview.getHolder().getSurface());
        // 90 degrees matches the portrait display orientation that Preview sets on the camera.
        mMediaRecorder.setOrientationHint(90); // Correct video orientation (portrait)
        // On reaching this size the recorder stops by itself and sends MAX_FILESIZE_REACHED to the
        // listener below.
        mMediaRecorder.setMaxFileSize(31876710L); // about 30.4MiB max

        // Step 6: Set a file size change listener
        mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            // Makes sure the dialog and cleanup run only once for this recorder.
            boolean limitDialogDisplayed = false;
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED && !limitDialogDisplayed) {
                    new AlertDialog.Builder(CameraActivity.this, R.style.H10Theme_AlertDialogue)
                            .setTitle(R.string.camera_activity_limit_dialog_title)
                            .setMessage(R.string.camera_activity_file_size_limit_reached)
                            .setPositiveButton(R.string.button_ok, (dialog, which) -> showVideoPreview())
                            .setCancelable(false)
                            .show();

                    // Remove the timer callbacks
                    mCameraHandler.removeCallbacks(updateTimerThread);
                    releaseMediaRecorder(); // the recorder has already stopped itself
                    mCamera.lock();         // take camera access back from MediaRecorder

                    // Mirrors the UI reset from the manual stop path. The preview only opens
                    // after OK is tapped.
                    showRecordingStopped();
                    limitDialogDisplayed = true;
                }
            }
        });

        // Step 7: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            // The recorder is released and false tells the record button to show the failure
            // toast.
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Names the file VID_ plus a yyyyMMdd_HHmmss stamp next to mTempFile. Two recordings started
     * within the same second get the same path.
     */
    private File createOutputFile() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File parent = new File(mTempFile.getPath()).getParentFile();
        mTempVideoRecordingFile = new File(parent + File.separator + "VID_" + timeStamp + ".mp4");
        return mTempVideoRecordingFile;
    }

    // Orders camera sizes by pixel count
    private static class SupportedPictureSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return Integer.compare(lhs.width * lhs.height, rhs.width * rhs.height);
        }
    }

    // Preview
    @SuppressWarnings("deprecation")
    private class Preview extends ViewGroup implements SurfaceHolder.Callback {

        private SurfaceHolder mHolder;
        private SurfaceView mSurfaceView;

        @SuppressWarnings("deprecation")
        Preview(Context context, SurfaceView sv) {
            super(context);

            mSurfaceView = sv;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = mSurfaceView.getHolder();
            mHolder.addCallback(this);
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Only a non-null camera does anything. It also writes the activity's mCamera field and
         * resets the screen to capture mode once the preview runs.
         */
        public void setCamera(Camera camera) {
            if (camera != null) {
                mPictureTaken = false;
                mCamera = camera;
                requestLayout();

                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                List<String> focusModes = parameters.getSupportedFocusModes();

                // Set preview image size
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                if (previewSizes.size() > 0) {
                    // Picks the largest preview size. If that size is square, 1920x1080 is
                    // requested in its place.
                    Camera.Size normalPreviewSize = Collections.max(previewSizes, new SupportedPictureSizeComparator());
                    if (normalPreviewSize.width == normalPreviewSize.height) {
                        parameters.setPreviewSize(1920, 1080);
                    } else {
                        parameters.setPreviewSize(normalPreviewSize.width, normalPreviewSize.height);
                    }
                }

                // Set picture image size
                List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
                if (pictureSizes.size() > 0) {
                    Camera.Size picSize = Collections.max(pictureSizes, new SupportedPictureSizeComparator());
                    // A landscape picture size asks the camera to rotate the JPEG by 90 degrees,
                    // matching the portrait preview.
                    if (picSize.width > picSize.height) {
                        parameters.setRotation(90);
                    }

                    parameters.setPictureSize(picSize.width, picSize.height);
                }

                // Prefers continuous picture focus, then auto; if neither is supported the
                // camera's default focus mode is kept.
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // This write sets flash to OFF, which is the mode the opener's icon sync then
                // finds.
                mCamera.setParameters(parameters);

                try {
                    // Orientation and surface are set before startPreview so the first frames
                    // already show upright on the surface.
                    mCamera.setDisplayOrientation(90);
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.enableShutterSound(true);
                    mCamera.startPreview();

                    // Undoes review mode: spinner hidden, cancel finishes again, and the shutter
                    // takes pictures again.
                    mProgressBar.setVisibility(View.GONE);

                    mCancel.setImageResource(R.drawable.ic_cancel_white_36dp);
                    mCancel.setOnClickListener(view -> cancelCameraActivity());

                    mTakePicture.setEnabled(true);
                    mTakePicture.setImageResource(R.drawable.ic_photo_camera_white_24px);
                    mTakePicture.setOnClickListener(view -> {
                        mTakePicture.setEnabled(false);
                        mCamera.takePicture(mShutterCallback, null, mPictureCallbackJpeg);
                    });
                } catch (Exception e) {
                    // On failure the spinner stays and the shutter stays disabled.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        public SurfaceView getSurfaceView() {
            return mSurfaceView;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, tell the camera where to draw.
            try {
                if (mCamera != null) {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                }
            } catch (IOException exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the preview stops here; the camera itself is released in onPause.
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // On a surface change it sets rotation and focus again, rebinds the new holder and
            // restarts the preview.
            if (holder.getSurface() != null && mCamera != null) {
                try {
                    Camera.Parameters parameters = mCamera.getParameters();
                    List<String> focusModes = parameters.getSupportedFocusModes();
                    Camera.Size size = parameters.getPictureSize();
                    if (size.width > size.height) {
                        parameters.setRotation(90);
                    }
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }

                    mHolder = holder;
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.setParameters(parameters);
                    mCamera.startPreview();

                    requestLayout();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }
}
