// Stand-in for the ArcSoft face SDK's GenderInfo (0 = male, 1 = female, -1 = unknown).
package com.arcsoft.face

class GenderInfo {
    var gender = -1
}
