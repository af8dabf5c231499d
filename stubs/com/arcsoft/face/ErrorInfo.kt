// Stand-in for the ArcSoft face SDK's error codes (the ones the app and the stand-in engine use).
package com.arcsoft.face

object ErrorInfo {
    const val MOK = 0
    const val MERR_ASF_ALREADY_ACTIVATED = 90114
    const val MERR_ASF_ACTIVATION_FAIL = 90115
    const val MERR_ASF_NOT_ACTIVATED = 90116
}
