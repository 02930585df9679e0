/*
 * Exercises MyojiYayoiUserData, the player's stored state: placed buildings, stacked items, items
 * in use, residents and the rice use history, each written and then read back through the same
 * instance. setUp resets stored data before obtaining the instances, so every test starts from the
 * initial state, in which the population is already 2.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyojiYayoiUserDataTest {
    private MyojiYayoiData data;
    private MyojiYayoiUserData user;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.resetData();
        user = MyojiYayoiUserData.getInstance(context, context.getAssets());
        data = MyojiYayoiData.getInstance(context, context.getAssets());
    }

    @Test
    public void buildingsArePlacedCountedAndRemovedByPosition() {
        // Buildings go at distinct grid positions, because the later removal at (2, 2) picks a
        // building by its position.
        user.insertBuilding(data.getItem(73), 2, 2);
        user.insertBuilding(data.getItem(73), 4, 4);
        user.insertBuilding(data.getItem(74), 2, 3);
        assertEquals(2, user.getBuildingCount(73));
        // Two placements of item 73 leave getBuildingCount2 at 0, so it counts something other
        // than these placements.
        assertEquals(0, user.getBuildingCount2(73));
        // 20 and 6000 are the limits with these three buildings placed, so any change to building
        // effects shows up here.
        assertEquals(20, user.getMaxPopulation());
        assertEquals(6000, user.getMaxIne());

        // Only the building at (2, 2) goes; the other 73 and the 74 stay.
        user.deleteBuilding(2, 2);
        assertEquals(1, user.getBuildingCount(73));
        assertTrue(user.isOwnedBuilding(74));
    }

    @Test
    public void itemsStackAndAreUsedUpOneByOne() {
        Map manure = data.getItem(2);
        user.insertItem(manure);
        user.insertItem(manure, 2);
        // One plus two stack into a single first row with item_count 3 rather than adding a second
        // row.
        assertEquals(3, ((Map) user.getItems().get(0)).get("item_count"));

        user.useItem(manure);
        user.useItem(manure);
        assertTrue(user.isOwnedItem(2));
        user.useItem(manure);
        // Only the third use empties the stack, so an item counts as owned while its count stays
        // above zero.
        assertFalse(user.isOwnedItem(2));
    }

    @Test
    public void usedItemsWorkForTheirEffectTime() {
        user.insertUsedItem(data.getItem(5));     // growth +10% for an hour
        user.insertUsedItem(data.getItem(188));   // second paddy for 30 days
        user.insertUsedItem(data.getItem(247));   // a gift: no time, counts for satisfaction
        // Only the timed growth item 5 counts as an increase item; item 188 appears in
        // getSecondHarvest, and item 247 adds 5 to satisfaction while still being recorded as
        // used.
        List increase = user.getIncreaseItems();
        assertEquals(1, increase.size());
        assertEquals(5, ((Map) increase.get(0)).get("item_id"));
        assertEquals(1, user.getSecondHarvest().size());
        assertEquals(5, user.getSatisfactionItem());
        assertTrue(user.isUsedItem(247));
    }

    @Test
    public void residentsAddUpToThePopulation() {
        assertEquals(2, user.getPopulation());
        user.insertResident("佐藤", 2, "0", "1");
        user.insertResident("鈴木", 3, "1", "0");
        user.insertResident("鈴木", 4, "1", "0");
        user.decreaseResident("鈴木", 5);
        // 鈴木 gets 3 and 4 and then loses 5, leaving 2; together with 佐藤's 2 the total population
        // is 4.
        assertEquals(2, user.getMyojiPopulation("鈴木"));
        assertEquals(4, user.getPopulation());
        // The first resident listed is 佐藤, the first one inserted.
        assertEquals("佐藤", ((Map) user.getResident().get(0)).get("myoji"));
    }

    @Test
    public void ineUseHistoryListsNewestFirst() throws Exception {
        user.insertIneUseHistory("1", "青銅の肥料", "1", "2.png", -800L, 4200L);
        // The short sleep separates the two entries in time, so newest-first order is
        // deterministic.
        Thread.sleep(5);
        user.insertIneUseHistory("5", "神様", "", "ine2.png", 200L, 4400L);
        List history = user.getIneUseHistory();
        assertEquals(2, history.size());
        assertEquals("神様", ((Map) history.get(0)).get("item_name"));
        // current_ine comes back as a Long, matching the 4400L passed in.
        assertEquals(4400L, ((Map) history.get(0)).get("current_ine"));
    }
}
