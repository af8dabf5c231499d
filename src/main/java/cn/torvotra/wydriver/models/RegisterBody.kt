/*
 * Holds a driver's registration form as strings and flattens it into key–value maps. toMap gives
 * the base fields, and toMapWithVehicle starts from that map and adds the vehicle fields, so both
 * send the same keys for the base data.
 */
package cn.torvotra.wydriver.models

import cn.kt.baselib.ext.ViewUtils
import java.io.Serializable

/**
 * Only phone is a constructor property, so the generated equals, hashCode, toString and copy see
 * phone alone and ignore every other field.
 */
data class RegisterBody(
        var phone:String=""
):Serializable{
        var areaNo: String = ""
        var driverType: String = ""
        var code: String = ""
        var cityId: String = ""
        var company:String = ""
        var driverPwd: String = ""
        var driverName: String = ""
        var gender: String = ""
        var idCard: String = ""

        var licenseDate: String = ""
        var vehicleNo: String = ""
        var vehicleColor: String = ""
        var serviceModuleIds:String = ""
        var serviceLineIds:String = ""
        var modelId: String = ""
        var licenseImg:String = ""
        var insuranceImg:String = ""
        var drivingCertificateImg:String=""
        var checkDate:String=""
        var certificateImg:String = ""
        var carImg:String = ""
        //官方认证地址
        var faceRecognitionUrl:String = ""

    /**
     * Builds a new mutable map on each call; company goes under the key operatorId, and the
     * password is passed through ViewUtils.encrypt rather than sent as typed.
     */
    fun toMap(): MutableMap<String, String> {
        return mutableMapOf(
            "phone" to phone,
            "areaNo" to areaNo,
            "code" to code,
            "driverPwd" to ViewUtils.encrypt(driverPwd),
            "driverType" to driverType,
            "cityId" to cityId,
            "driverName" to driverName,
            "gender" to gender,
            "idCard" to idCard,
            "licenseDate" to licenseDate,
            "licenseImg" to licenseImg,
            "certificateImg" to certificateImg,
            "operatorId" to company,
            "serviceModuleIds" to serviceModuleIds,
            "faceRecognitionUrl" to faceRecognitionUrl
        )
    }
    fun toMapWithVehicle(): MutableMap<String, String> {
        var registerBodyMap = this.toMap()
        // Adds vehicle keys to the map from toMap, so the caller gets base and vehicle fields in
        // one map.
        registerBodyMap["drivingCertificateImg"]  = drivingCertificateImg
        registerBodyMap["insuranceImg"]  = insuranceImg
        registerBodyMap["modelId"]  = modelId
        registerBodyMap["vehicleColor"]  = vehicleColor
        registerBodyMap["vehicleNo"]  = vehicleNo
        registerBodyMap["carImg"]  = carImg
        registerBodyMap["checkDate"]  = checkDate
        return  registerBodyMap
    }
}
