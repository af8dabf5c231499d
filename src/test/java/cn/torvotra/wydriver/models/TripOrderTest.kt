/*
 * Checks that TripOrder.childState returns the lowest state among orderList's orders. A list
 * holding a null state gives 0, and so do an empty list and a null list.
 */
package cn.torvotra.wydriver.models

import org.junit.Assert.assertEquals
import org.junit.Test

class TripOrderTest {
    private fun trip(vararg states: Int?) = TripOrder("p").apply { orderList = ArrayList(states.map { s -> Order().apply { state = s } }) }

    @Test
    fun childStateIsTheLowestChildStateAndZeroWithoutChildren() {
        assertEquals(4, trip(6, 4, 9).childState())
        assertEquals(0, trip(6, null).childState())
        assertEquals(0, trip().childState())
        assertEquals(0, TripOrder().apply { orderList = null }.childState())
    }
}
