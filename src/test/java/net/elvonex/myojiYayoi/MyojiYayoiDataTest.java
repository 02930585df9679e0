/*
 * Checks the fixed game data that MyojiYayoiData loads from the app's assets: surname ranks,
 * office ranks and their colours, messages, shop lists, the around-village maps and building
 * items. setUp obtains the instance through getInstance with the application context and its
 * assets. The tests only read from it and never write.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyojiYayoiDataTest {
    private MyojiYayoiData data;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        data = MyojiYayoiData.getInstance(context, context.getAssets());
    }

    @Test
    public void surnamesCoverEveryRankTheScreensDraw() {
        // Battle, God and the visitor event draw a rank from 1 to 9999.
        assertEquals("佐藤", data.getMyojiByRank(1));
        // getMyojiByRank and getMyojiByKanji are checked as inverses at rank 1, and rank 9999, the
        // top of the range the screens draw, must resolve too.
        assertEquals(1, data.getMyojiByKanji("佐藤"));
        assertEquals(9999, data.getMyoji(9999).get("rank"));
        // The two around-village surname lists have fixed sizes of 23 and 25.
        assertEquals(23, data.getMyojiForAroundVillage().size());
        assertEquals(25, data.getMyojiForAroundVillage2().size());
    }

    @Test
    public void officeRanksHaveNamesAndColours() {
        assertEquals("倭国王", data.getByRank(200));
        // Every rank up to the cap of 97 plus 200 has a colour the village screen can parse.
        List<Map> ranks = data.getAllOfficeRank();
        // 98 entries are ranks 1 to 97 plus rank 200, so any change to the table's size shows up
        // here.
        assertEquals(98, ranks.size());
        for (Map rank : ranks) {
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
            // so the loop fails on the first bad entry without an explicit assertion.
            Color.parseColor(data.getByRankInfo((Integer) rank.get("rank")).get("color").toString());
        }
    }

    @Test
    public void messagesComeByRarity() {
        String normal = data.getMessageNormal();
        String rare = data.getMessageRare();
        assertFalse(normal.isEmpty());
        assertFalse(rare.isEmpty());
        // Only non-empty and differing text is checked, not any particular message.
        assertFalse(normal.equals(rare));
    }

    @Test
    public void shopListsHoldTheirKindsAndNoUnsoldItems() {
        // Every harvest shop item must be of kind 1, and no item in either shop may carry seller
        // "9".
        for (Map item : (List<Map>) data.getHarvestItem()) {
            assertEquals("1", item.get("item_kind"));
            assertFalse("9".equals(item.get("item_seller")));
        }
        Set<Object> kinds = new HashSet<>();
        for (Map item : (List<Map>) data.getVillageItem()) {
            kinds.add(item.get("item_kind"));
            assertFalse("9".equals(item.get("item_seller")));
            int need = (Integer) item.get("item_need");
            // A village item's item_need is either 0 or the id of an item whose kind is "3", so
            // every nonzero need must resolve through getItem.
            assertTrue(need == 0 || "3".equals(data.getItem(need).get("item_kind")));
        }
        // Together the village items must cover exactly kinds "2", "3" and "4", none missing and
        // none extra.
        assertEquals(new HashSet<>(Arrays.asList("2", "3", "4")), kinds);
        assertEquals(5000, data.getItem(188).get("item_price"));
    }

    @Test
    public void aroundVillagesAttackOnlyVillagesOfTheirOwnMap() {
        List<List<Map>> maps = Arrays.asList(data.getAroundVillage3(), data.getAroundVillage4(), data.getAroundVillage5());
        // The next stage opens at 6, 2 and 6 conquered villages; a fresh map attacks village 1.
        assertEquals(Arrays.asList(6, 2, 6), Arrays.asList(maps.get(0).size(), maps.get(1).size(), maps.get(2).size()));
        for (List<Map> villages : maps) {
            Set<Integer> ids = new HashSet<>();
            for (Map v : villages) ids.add((Integer) v.get("village_id"));
            assertTrue(ids.contains(1));
            for (Map v : villages) {
                // attack_village_id is a comma-separated list, e.g. "1,2" gives ids 1 and 2, and
                // every id must be a village of the same map, so no map attacks across maps; a
                // part that is not a number makes parseInt throw and fails the test.
                for (String id : v.get("attack_village_id").toString().split(",")) {
                    assertTrue(ids.contains(Integer.parseInt(id)));
                }
            }
        }
        // With an argument, getAroundVillage4 looks up a single village, and id 2 is checked by
        // its name.
        assertEquals("対馬国", data.getAroundVillage4(2).get("village_name"));
    }

    @Test
    public void buildingItemsForPlacedBuildingsAreTheBuildings() {
        // VillageActivity passes the placed buildings (kind 3) to preload item/3/<id>.png.
        Map placed = Collections.singletonMap("item_id", 73);
        // One placed entry with item_id 73 must yield exactly one item, and that item must be of
        // kind "3".
        List<Map> items = data.getBuildingItem(Collections.singletonList(placed));
        assertEquals(1, items.size());
        assertEquals("3", items.get(0).get("item_kind"));
    }
}
