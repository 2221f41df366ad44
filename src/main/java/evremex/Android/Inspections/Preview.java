/*
 * Camera preview surface that opens a camera, sets up JPEG capture and takes pictures. The
 * SurfaceHolder callbacks drive the camera lifecycle: surfaceCreated opens a camera and attaches
 * the surface, surfaceChanged picks a picture size and starts the preview, and surfaceDestroyed
 * stops and releases it. takePicture relies on mCamera, which is opened in surfaceCreated and
 * released in surfaceDestroyed.
 */
package evremex.Android.Inspections;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "evremex.Android.Inspections.Preview";

    /**
     * Opened in surfaceCreated and released in surfaceDestroyed.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        holderCreation();
    }

    public Preview(Context context) {
        super(context);
        holderCreation();
    }

    public void takePicture(Camera.ShutterCallback shutterCB, Camera.PictureCallback rawPD, Camera.PictureCallback jpegPD) {

        mCamera.takePicture(shutterCB, rawPD, jpegPD);

    }

    /**
     * Registering this view as callback is what makes the lifecycle methods run; the buffer type
     * is set only on Honeycomb and older.
     */
    private void holderCreation() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, only applied on older Android versions

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Try the back camera first, then fall back to the front one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                // If opening the back camera throws, the error is logged and the front camera is
                // tried instead.
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            } catch (RuntimeException e) {
                Log.w(TAG, "Back camera could not be opened: " + e.getMessage());
                mCamera = null;
            }
            if (null == mCamera)
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            mCamera = Camera.open();
        }
            try {
            // Attaching the surface here lets surfaceChanged start the preview on it.
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
                String s = "Error creating Surface: " + exception.getMessage();
                Common.Utils.logException(s, exception);
                Log.e(TAG, s);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is cleared and the preview stopped before releasing, which frees the camera
        // for other users.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Camera.Parameters param = mCamera.getParameters();
        // Picture size limits of 1280×720.
        int px_cmr_max_width = 1280;
        int px_cmr_max_height = 720;
        if (mCamera == null) {
            // Try the back camera first, then fall back to the front one
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                if (null == mCamera)
                    mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                mCamera = Camera.open();
            }
        }

        // Largest picture size within the limits; otherwise the smallest supported one
        int MAX_ALLOWED_HEIGHT = Integer.MAX_VALUE;
        int MAX_ALLOWED_WIDTH = Integer.MAX_VALUE;
        int currWidth = 0;
        int currHeight = 0;

        // Keeps the largest size within the limits and, separately, the smallest size overall. For
        // sizes 1920×1080, 1280×720 and 640×480 it picks 1280×720; if only 1920×1080 and 2560×1440
        // exist, none fits and 1920×1080 is used below.
        for (Size size : mCamera.getParameters().getSupportedPictureSizes()) {
            if (size.height <= px_cmr_max_height && size.width <= px_cmr_max_width) {
                if (size.height >= currHeight && size.width >= currWidth) {
                    currHeight = size.height;
                    currWidth = size.width;
                }
            }
            if (size.width <= MAX_ALLOWED_WIDTH && size.height <= MAX_ALLOWED_HEIGHT) {
                MAX_ALLOWED_WIDTH = size.width;
                MAX_ALLOWED_HEIGHT = size.height;
            }
        }

        if (currWidth == 0 && currHeight == 0) {
            currWidth = MAX_ALLOWED_WIDTH;
            currHeight = MAX_ALLOWED_HEIGHT;
        }

        // The current preview size is set again unchanged, next to the new picture settings.
        Size preSize = mCamera.getParameters().getPreviewSize();
        param.setJpegQuality(90);
        param.setPictureFormat(ImageFormat.JPEG);
        param.setPictureSize(currWidth, currHeight);
        param.setPreviewSize(preSize.width, preSize.height);

        mCamera.setParameters(param);
        mCamera.startPreview();
    }
}
