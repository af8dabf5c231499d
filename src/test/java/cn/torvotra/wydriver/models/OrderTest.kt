/*
 * Checks Order.parseTime and stateStr against fixed expectations. parseTime is fed ridingTime
 * values for today, tomorrow and the day after, built from one Calendar moved forward a day at a
 * time, plus an old date that must come back exactly as given.
 */
package cn.torvotra.wydriver.models

import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class OrderTest {
    @Test
    fun parseTimeNamesTodayTomorrowAndTheDayAfterElseFullDate() {
        // Pinning the time to 08:05 lets the expected text hard-code the time while the date
        // follows the current day.
        val cal = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 5) }
        val words = listOf("今天 ", "明天 ", "后天 ").map {
            val o = Order().apply { ridingTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(cal.time) }
            val expected = it + SimpleDateFormat("MM月dd日 08:05", Locale.CHINA).format(cal.time)
            cal.add(Calendar.DAY_OF_MONTH, 1)
            expected to o.parseTime()
        }
        words.forEach { assertEquals(it.first, it.second) }
        assertEquals("2001-03-04 09:30", Order().apply { ridingTime = "2001-03-04 09:30" }.parseTime())
    }

    @Test
    fun stateStrMapsCodesToLabels() {
        // Codes 0 and 2 share a label, 6 and 7 share one, and 15 through 22 share one, while 1 and
        // null give an empty string.
        val labels = listOf(0, 2, 3, 4, 5, 6, 7, 8, 9, 15, 20, 21, 22, 1, null).map { Order().apply { state = it }.stateStr() }
        assertEquals(listOf("等待应答", "等待应答", "等待服务", "去接乘客", "等候乘客", "服务中", "服务中", "乘客待付款",
            "已完成", "已取消", "已取消", "已取消", "已取消", "", ""), labels)
    }
}
