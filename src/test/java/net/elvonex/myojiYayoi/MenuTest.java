/*
 * Starts each listed game screen under Robolectric, clicks each of its six footer menu buttons in
 * turn and checks which activity the click asks to start. BUTTONS and TARGETS are parallel arrays,
 * so the button at index i is expected to start the activity at the same index. Two cases differ:
 * on some screens the main button first shows an item menu dialog, and on the harvest item shop it
 * leads back to the harvest screen. setUp clears stored data and registers one player before every
 * test, so each screen starts from the same state.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The six menu buttons at the foot of the game screens, on every screen that wires them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Order matters here: index 0 is the main button, and indices 2 and 5 are the ones the loop
     * skips on the expel screen, so reordering this array breaks those special cases.
     */
    private static final int[] BUTTONS = {R.id.menuMainImageButton, R.id.menuVillageImageButton, R.id.menuRankingImageButton,
        R.id.menuChargeImageButton, R.id.menuHowToUseImageButton, R.id.menuBbsImageButton};
    /**
     * Expected screen for the BUTTONS entry at the same index; the two arrays must stay the same
     * length and order.
     */
    private static final Class<?>[] TARGETS = {VillageActivity.class, VillageDetailActivity.class, RankingListActivity.class,
        ChargeActivity.class, HowToUseActivity.class, ThreadViewActivity.class};
    /** The main screens' own main button offers the item menu; the harvest's shop returns to the harvest. */
    private static final List<Class<?>> ITEM_MENU = Arrays.asList(VillageActivity.class, HarvestActivity.class, Harvest2Activity.class);

    private Context app;

    @Before
    public void setUp() throws Exception {
        // Data is reset before the player is registered, so no state from an earlier test reaches
        // the screens.
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerPlayer(app, "佐藤");
        Robolectric.setupContentProvider(PicassoProvider.class); // the ranking list's images (its manifest entry)
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyMenuButtonOnEveryScreenOpensItsScreen() {
        for (Class<?> screen : new Class<?>[] {VillageActivity.class, VillageDetailActivity.class, HarvestActivity.class,
            Harvest2Activity.class, ItemOwnActivity.class, ItemVillageActivity.class, ItemRareActivity.class, ItemChangeActivity.class,
            ItemHarvestActivity.class, IneHistoryActivity.class, ResidentListActivity.class, ExpelResidentListActivity.class,
            AroundVillageActivity.class, AroundVillage2Activity.class, AroundVillage3Activity.class, AroundVillage4Activity.class,
            AroundVillage5Activity.class, RankingListActivity.class, ChargeActivity.class, SpecialSellerActivity.class,
            HowToUseActivity.class, ThreadListActivity.class, ThreadViewActivity.class}) {
            // Each screen is started with an explicit intent and run through setup, so its buttons
            // are wired before they are clicked.
            ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) screen, new Intent(app, screen)).setup();
            for (int i = 0; i < BUTTONS.length; i++) {
                // Skipping indices 2 and 5 matches this screen's four buttons to the arrays;
                // without the skip, findViewById would give null and performClick would fail.
                if (screen == ExpelResidentListActivity.class && (i == 2 || i == 5)) continue; // it has four
                c.get().findViewById(BUTTONS[i]).performClick();
                Class<?> target = TARGETS[i];
                // On these screens the click opens a dialog instead of starting a screen, and
                // choosing its first item is what starts ItemOwnActivity, so the expected target
                // changes.
                if (i == 0 && ITEM_MENU.contains(screen)) {
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
                    target = ItemOwnActivity.class;
                } else if (i == 0 && screen == ItemHarvestActivity.class) {
                    target = HarvestActivity.class;
                }
                // The failure message names the screen and button index, e.g. "HarvestActivity
                // #0".
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                assertEquals(screen.getSimpleName() + " #" + i, target.getName(), next.getComponent().getClassName());
            }
            // Each screen is torn down before the next is built, so their lifecycles never
            // overlap.
            c.pause().stop().destroy();
        }
    }
}
