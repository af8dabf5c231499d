/*
 * Pairs a face found in a preview frame with its tracking id; both values are fixed at
 * construction and only read afterwards.
 */
package cn.torvotra.wydriver.models;

import com.arcsoft.face.FaceInfo;

/**
 * 预览帧中检测到的人脸及其 trackId
 */
public class FacePreviewInfo {
    private FaceInfo faceInfo;
    private int trackId;

    public FacePreviewInfo(FaceInfo faceInfo, int trackId) {
        this.faceInfo = faceInfo;
        this.trackId = trackId;
    }

    public FaceInfo getFaceInfo() {
        return faceInfo;
    }

    public int getTrackId() {
        return trackId;
    }
}
