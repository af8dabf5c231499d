// Stand-in for the ArcSoft face SDK's FaceSimilar: the score of one feature comparison.
package com.arcsoft.face

class FaceSimilar {
    var score = 0f
}
