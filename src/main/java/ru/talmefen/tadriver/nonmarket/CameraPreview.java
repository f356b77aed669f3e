/*
 * Shows a live camera preview in a SurfaceView sized to keep the camera frame's aspect ratio.
 * onMeasure picks the supported preview size closest to the view's sides and scales the view to
 * that ratio. surfaceChanged stops the preview, applies that size and the rotation from
 * Photo_Fragment.getCameraRotationAngle, and starts the preview again, so it relies on
 * mPreviewSize having been set by a measure pass. surfaceCreated attaches the camera to the
 * holder, and surfaceDestroyed drops the camera reference.
 */
package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Read once in the constructor, so the camera passed in must be non-null.
     */
    private final List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Chosen in onMeasure and applied in surfaceChanged.
     */
    private Camera.Size mPreviewSize;
    private final int mCameraId;
    private final Activity activity;

    public CameraPreview(Activity context, Camera camera, int cameraId) {
        super(context);
        mCamera = camera;
        mCameraId = cameraId;
        activity = context;
        mSupportedPreviewSizes = mCamera.getParameters()
                .getSupportedPreviewSizes();

        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.d("TADRIVER", "Error setting camera preview: " + e.getMessage());
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // With no surface yet there is nothing to attach the preview to, so no changes are made.
        if (mHolder.getSurface() == null){
            //preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception ignored){
            //ignore: tried to stop a non-existent preview
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            // The display orientation for this activity and camera id comes from Photo_Fragment.
            final int displayDegree = Photo_Fragment.getCameraRotationAngle(activity, mCameraId);
            mCamera.setDisplayOrientation(displayDegree);

            mCamera.setParameters(parameters);

            // start preview with new settings
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e){
            // Any failure while reconfiguring is only logged, and the preview stays stopped.
            Log.d("TADRIVER", "Error starting camera preview: " + e.getMessage());
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the preview's aspect ratio instead of stretching it.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Width over height of the space on offer; for example 1080x1920 gives 0.5625, which
        // counts as portrait.
        final float deviceProportion = 1f * width / height;
        final boolean isPortrait = deviceProportion < 1;

        if (mSupportedPreviewSizes != null) {
            // The long and short sides are passed so the size match does not depend on
            // orientation.
            final int maxSize = Math.max(width,height);
            final int minSize = Math.min(width,height);
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, maxSize, minSize);
        }

        Camera.Size previewSize = mPreviewSize;

        if (previewSize != null) {
            // Preview sizes are compared as height over width; for example 1280x720 gives 0.5625,
            // and it is inverted only when its orientation differs from the view's.
            float previewProportion = ((float) previewSize.height) / previewSize.width;

            if ((isPortrait && previewProportion > 1) || (!isPortrait && previewProportion < 1)) {
                previewProportion = 1 / previewProportion;
            }

            // The view is scaled to cover the space, so it may come out larger than the space
            // offered. For example, 1080x1800 gives 0.6, which is above 0.5625, so the view
            // becomes 1080x1920; when the ratios are equal, the else branch keeps the exact size.
            if (deviceProportion > previewProportion) {
                setMeasuredDimension(width, (int) (width / previewProportion));
            } else {
                setMeasuredDimension((int) (height * previewProportion), height);
            }
        } else {
            // With no supported sizes, the view simply takes the space it is given.
            setMeasuredDimension(width, height);
        }
    }

    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

        final double aspectTolerance = 0.1;
        // Target ratio is the short side over the long side, for example 1080/1920 = 0.5625.
        double targetRatio = (double) h / w;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        double minHeightDiff = Double.MAX_VALUE;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.height / size.width;
            // Only sizes within 0.1 of the target ratio count; among them, the height closest to
            // the short side wins, so for h = 1080 a 1920x1080 size (difference 0) beats 1280x720
            // (difference 360).
            if (Math.abs(ratio - targetRatio) > aspectTolerance) continue;
            if (Math.abs(size.height - h) < minHeightDiff) {
                optimalSize = size;
                minHeightDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Fallback when no size has a close ratio: the nearest height wins regardless of
            // ratio; the result is null only for an empty list.
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - h) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // With the reference cleared, a later surfaceCreated skips starting the preview.
        mCamera = null;
    }

}
