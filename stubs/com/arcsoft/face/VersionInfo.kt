// Stand-in for the ArcSoft face SDK's VersionInfo.
package com.arcsoft.face

class VersionInfo {
    var version = ""
}
