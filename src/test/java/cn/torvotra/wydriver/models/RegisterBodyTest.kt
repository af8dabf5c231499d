/*
 * Checks that RegisterBody.toMap sends the phone, sends company as operatorId and sends driverPwd
 * as a hex digest, leaving out vehicle fields. toMapWithVehicle must keep every toMap entry
 * unchanged and add exactly seven vehicle fields, including vehicleNo and carImg.
 */
package cn.torvotra.wydriver.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RegisterBodyTest {
    @Test
    fun toMapHashesThePasswordAndToMap2AddsTheVehicle() {
        val body = RegisterBody("13800000009").apply {
            driverPwd = "123456"; company = "某公司"; vehicleNo = "粤A12345"; carImg = "http://x/car.jpg"
        }
        val map = body.toMap()
        // driverPwd carries the digest, not the plain text.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", map["driverPwd"])
        assertEquals("某公司", map["operatorId"])
        assertEquals("13800000009", map["phone"])
        assertFalse(map.containsKey("vehicleNo"))
        val map2 = body.toMapWithVehicle()
        assertEquals(map, map2.filterKeys { it in map })
        assertEquals("粤A12345", map2["vehicleNo"])
        assertEquals("http://x/car.jpg", map2["carImg"])
        assertEquals(map.size + 7, map2.size)
    }
}
