// Stand-in for the ArcSoft face SDK's FaceFeature: the feature bytes of one face.
package com.arcsoft.face

class FaceFeature(var featureData: ByteArray = ByteArray(0))
