// Stand-in for org.webrtc.VideoCapturerAndroid (the media engine and camera are a device).
// Lists the host's cameras through android.hardware.Camera and opens the chosen one while its
// video source runs.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class VideoCapturerAndroid extends VideoCapturer {

    public interface CameraErrorHandler {
        void onCameraError(String errorDescription);
    }

    private final int id;
    private final String name;
    private final CameraErrorHandler errorHandler;
    private Camera camera;

    private VideoCapturerAndroid(int id, String name, CameraErrorHandler errorHandler) {
        this.id = id;
        this.name = name;
        this.errorHandler = errorHandler;
    }

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    // Null when the host has no camera at that index.
    public static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (RuntimeException e) {
            return null;
        }
        return "Camera " + index + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
    }

    // An empty or unknown name takes the first camera.
    public static VideoCapturerAndroid create(String name, CameraErrorHandler errorHandler) {
        int id = 0;
        for (int i = 0; i < getDeviceCount(); i++) {
            if (name != null && name.equals(getDeviceName(i))) id = i;
        }
        return new VideoCapturerAndroid(id, getDeviceName(id), errorHandler);
    }

    @Override
    void startCapture() {
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            if (errorHandler != null) errorHandler.onCameraError("Camera " + id + ": " + e.getMessage());
        }
    }

    @Override
    void stopCapture() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    String deviceName() {
        return name;
    }
}
