// Stand-in for the ArcSoft face SDK's FaceInfo: a detected face's rectangle, orientation and track id.
package com.arcsoft.face

import android.graphics.Rect

class FaceInfo(var rect: Rect = Rect(), var orient: Int = 0, var faceId: Int = 0)
