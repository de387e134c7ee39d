/*
 * Checks DummyContent's fixed sample data: 25 items with ids 1 to 25, each also found under its id
 * in ITEM_MAP, each shown as Item n, with n detail lines.
 */
package hu.rallazo.gormatrix1

import hu.rallazo.gormatrix1.dummy.DummyContent
import org.junit.Assert.assertEquals
import org.junit.Test

class DummyContentTest {

    @Test
    fun twentyFiveItemsKeyedByNumberWithThatManyDetailLines() {
        assertEquals((1..25).map { it.toString() }, DummyContent.ITEMS.map { it.id })
        assertEquals(DummyContent.ITEMS, (1..25).map { DummyContent.ITEM_MAP[it.toString()] })
        DummyContent.ITEMS.forEachIndexed { index, item ->
            assertEquals("Item ${index + 1}", item.toString())
            assertEquals(index + 1, item.details.lines().count { it == "More details information here." })
        }
    }
}
