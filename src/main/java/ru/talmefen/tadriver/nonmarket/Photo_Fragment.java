package ru.talmefen.tadriver.nonmarket;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.util.List;

import ru.talmefen.tadriver.nonmarket.databinding.PhotoFragmentBinding;

/**
 * Permit photos. The server asks for photos grouped in permit requests (service.permitRequests).
 * They are shot one by one with the camera; each is sent as
 * "snapshot <permit_request_id> <photo_id> <base64 jpeg>", and the server's
 * "ack snapshot <permit_request_id> <photo_id>" drops it from the list and brings up the next one.
 * (A screenshot's ack, "ack snapshot <order_id>", is not one of these.) When none is left the screen closes.
 */
@SuppressWarnings("deprecation")
public class Photo_Fragment extends Fragment {
    public static final String STACK_NAME = "Photo";
    /**
     * Longer side of the photo that is sent, in px, so that one snapshot line stays small.
     */
    private static final int MAX_PHOTO_SIDE = 1280;

    private PhotoFragmentBinding binding;
    private Camera camera;
    private int cameraId;
    private CameraPreview preview;
    private FrameOverlay overlay;
    private boolean useBackCamera;
    private boolean permissionAsked;
    /**
     * The shot on screen, waiting to be sent; null while the camera preview shows.
     */
    private byte[] photoJpeg;
    private PermitRequests.PermitRequest request;
    private PermitRequests.Photo photo;
    private int sentCount;
    private boolean waitingForAck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = PhotoFragmentBinding.inflate(inflater, container, false);
        binding.bTakePhoto.setOnClickListener(v -> takePhoto());
        binding.bRetry.setOnClickListener(v -> showPreviewMode());
        binding.bSend.setOnClickListener(v -> sendPhoto());
        binding.ibChangeCamera.setOnClickListener(v -> {
            useBackCamera = !useBackCamera;
            initPreview();
        });
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act == null) {
            return;
        }
        // Lets the orders list bring this screen back while permits are still requested.
        act.sPref.edit().putBoolean(MainMaterialActivity.IS_PHOTO_FRAGMENT_SHOWN, true).apply();
        if (act.talmefenService != null) {
            onServiceConnected(act);
        } else if (photoJpeg == null) {
            showPreviewMode();
        }
    }

    @Override
    public void onPause() {
        releaseCamera();
        super.onPause();
    }

    void onServiceConnected(MainMaterialActivity act) {
        if (!showCurrentPhoto(act)) {
            return;
        }
        if (photoJpeg == null) {
            showPreviewMode();
        }
    }

    /**
     * The server took the photo that was sent: it leaves the list (with its request, once that has
     * no photos left) and the next one is shown.
     */
    void onSnapshotACK(MainMaterialActivity act, String ack) {
        if (binding == null || act.talmefenService == null || !waitingForAck || photo == null
                || !ack.endsWith(" snapshot " + request.id + " " + photo.id)) {
            return;
        }
        waitingForAck = false;
        binding.pbSending.setVisibility(View.GONE);
        PermitRequests requests = act.talmefenService.permitRequests;
        if (requests != null) {
            requests.removePhoto(photo.id);
            if (request.photos.isEmpty()) {
                requests.remove(request);
            }
            sentCount++;
        }
        photoJpeg = null;
        if (showCurrentPhoto(act)) {
            showPreviewMode();
        }
    }

    /**
     * Shows the first photo still requested. Returns false, after closing the screen, when there
     * is none.
     */
    private boolean showCurrentPhoto(MainMaterialActivity act) {
        PermitRequests requests = act.talmefenService.permitRequests;
        PermitRequests.Photo previous = photo;
        request = null;
        photo = null;
        int left = 0;
        if (requests != null) {
            for (PermitRequests.PermitRequest r : requests) {
                if (request == null && !r.photos.isEmpty()) {
                    request = r;
                    photo = r.photos.get(0);
                }
                left += r.photos.size();
            }
        }
        if (photo == null) {
            act.sPref.edit().putBoolean(MainMaterialActivity.IS_PHOTO_FRAGMENT_SHOWN, false).apply();
            MainFragment mainFragment = (MainFragment) getParentFragment();
            if (mainFragment != null) {
                mainFragment.closePhoto();
            }
            return false;
        }
        // A new photo starts with the camera it was last shot with.
        if (photo != previous) {
            useBackCamera = photo.isBackCameraUsed;
        }
        binding.tvPermitTitle.setText(withError(request.title, request.error));
        binding.tvPhotoTitle.setText(withError(photo.title, photo.error));
        binding.tvPhotoNum.setText(getString(R.string.photo_count, sentCount + 1, sentCount + left));
        return true;
    }

    private static String withError(String title, String error) {
        return error == null || error.isEmpty() ? title : title + "\n" + error;
    }

    /**
     * Opens the chosen camera in the preview area, asking for the camera permission first. The
     * permission answer comes back through MainFragment, which calls this again on a grant.
     */
    void initPreview() {
        Activity act = getActivity();
        if (act == null || binding == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asked once per screen, so a refusal doesn't bring the request back on every resume.
            if (!permissionAsked) {
                permissionAsked = true;
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA},
                        PermissionConstants.CAMERA_PERMISSION);
            } else {
                binding.tvCameraError.setVisibility(View.VISIBLE);
            }
            return;
        }
        releaseCamera();
        int id = findCamera(useBackCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            binding.tvCameraError.setVisibility(View.VISIBLE);
            return;
        }
        binding.tvCameraError.setVisibility(View.GONE);
        cameraId = id;
        preview = new CameraPreview(act, camera, id);
        overlay = new FrameOverlay(act);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        binding.flCameraPreview.addView(preview, 0, params);
        binding.flCameraPreview.addView(overlay, 1, new RelativeLayout.LayoutParams(params));
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        boolean hasFlash = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
        binding.llUseFlash.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private void releaseCamera() {
        if (binding != null) {
            if (preview != null) {
                binding.flCameraPreview.removeView(preview);
            }
            if (overlay != null) {
                binding.flCameraPreview.removeView(overlay);
            }
        }
        preview = null;
        overlay = null;
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void showPreviewMode() {
        photoJpeg = null;
        waitingForAck = false;
        binding.ivPhoto.setVisibility(View.GONE);
        binding.flCameraPreview.setVisibility(View.VISIBLE);
        binding.bTakePhoto.setVisibility(View.VISIBLE);
        binding.bTakePhoto.setEnabled(true);
        binding.ibChangeCamera.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
        binding.bRetry.setVisibility(View.GONE);
        binding.bSend.setVisibility(View.GONE);
        binding.pbSending.setVisibility(View.GONE);
        initPreview();
    }

    private void takePhoto() {
        if (camera == null) {
            return;
        }
        binding.bTakePhoto.setEnabled(false);
        if (binding.llUseFlash.getVisibility() == View.VISIBLE) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(binding.swUseFlash.isChecked() ?
                    Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
        camera.takePicture(null, null, (data, cam) -> onPictureTaken(data));
    }

    /**
     * The shot is turned upright, scaled down to MAX_PHOTO_SIDE and kept as JPEG until it is sent
     * or shot again.
     */
    private void onPictureTaken(byte[] data) {
        Activity act = getActivity();
        if (act == null || binding == null) {
            return;
        }
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            binding.bTakePhoto.setEnabled(true);
            return;
        }
        float scale = Math.min(1f, MAX_PHOTO_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(getRotationAngle(act, cameraId, false)); // the shot itself is not mirrored
        Bitmap shot = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 85, out);
        photoJpeg = out.toByteArray();
        if (photo != null) {
            photo.isBackCameraUsed = useBackCamera;
        }

        releaseCamera();
        binding.ivPhoto.setImageBitmap(shot);
        binding.ivPhoto.setVisibility(View.VISIBLE);
        binding.flCameraPreview.setVisibility(View.GONE);
        binding.bTakePhoto.setVisibility(View.GONE);
        binding.ibChangeCamera.setVisibility(View.GONE);
        binding.llUseFlash.setVisibility(View.GONE);
        binding.bRetry.setVisibility(View.VISIBLE);
        binding.bRetry.setEnabled(true);
        binding.bSend.setVisibility(View.VISIBLE);
        binding.bSend.setEnabled(true);
    }

    private void sendPhoto() {
        MainMaterialActivity act = (MainMaterialActivity) getActivity();
        if (act == null || photoJpeg == null) {
            return;
        }
        if (act.talmefenService == null || !act.talmefenService.isConnected()) {
            Toast.makeText(act, R.string.no_server_connection, Toast.LENGTH_LONG).show();
            return;
        }
        // The service may have connected after this screen resumed.
        if (photo == null && !showCurrentPhoto(act)) {
            return;
        }
        act.talmefenService.sendMessage("snapshot " + request.id + " " + photo.id + " "
                + Base64.encodeToString(photoJpeg, Base64.NO_WRAP));
        waitingForAck = true;
        binding.bRetry.setEnabled(false);
        binding.bSend.setEnabled(false);
        binding.pbSending.setVisibility(View.VISIBLE);
    }

    /**
     * Rotation of the camera preview for the current screen orientation. A front camera's preview
     * is mirrored, so its angle is counted the other way round.
     */
    static int getCameraRotationAngle(Activity activity, int cameraId) {
        return getRotationAngle(activity, cameraId, true);
    }

    /**
     * The camera's angle to the screen (Surface.ROTATION_0 … ROTATION_270 are 0 … 3); the front
     * camera's counted the other way round where its image is mirrored.
     */
    private static int getRotationAngle(Activity activity, int cameraId, boolean mirrored) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int angle = (info.orientation + degrees) % 360;
            return mirrored ? (360 - angle) % 360 : angle;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
