/*
 * Starts each village event screen directly, with a plain intent, and checks its steps. First
 * comes the opening comment. A next click then applies the event's effect to the user data or
 * preferences and shows the result and a tweet text built from it. A last next click returns to
 * VillageActivity and finishes the screen. setUp gives each test new databases, the surname 佐藤,
 * spouse kind 1 and 1000 rice. The god tests also go through GameServer for the surname's rank,
 * once with AsyncTask work held back so each request is run by hand.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gameserver.GameServer;
import net.myoji_yurai.util.string.IneCrypt;

/** The village's event screens, each started with the plain intent VillageActivity sends. */
@RunWith(RobolectricTestRunner.class)
public class VillageEventTest {
    /**
     * All three are set again in each setUp after resetData, so no test sees another's items,
     * effects or history.
     */
    private Context context;
    private MyojiYayoiData data;
    private MyojiYayoiUserData user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        context = RuntimeEnvironment.getApplication();
        data = MyojiYayoiData.getInstance(context, context.getAssets());
        user = MyojiYayoiUserData.getInstance(context, context.getAssets());
        // The event texts are built from the myoji preference. Spouse kind 1 gives no hint in the
        // god quiz; the hint test switches it to 3.
        TestSupport.prefs(context).edit().putString("myoji", "佐藤").putString("spouseKind", "1").commit();
        // 1000 is the base the god reward adds to, and the no-reward test expects it unchanged.
        IneCrypt.setInePoints(context, 1000L);
    }

    private <T extends Activity> T start(Class<T> type) {
        // The intent has no extras, like the one VillageActivity sends, so each screen works only
        // from preferences and data.
        return Robolectric.buildActivity(type, new Intent(context, type)).setup().get();
    }

    private static String comment(Activity a) {
        return ((TextView) a.findViewById(R.id.commentsTextView)).getText().toString();
    }

    private static void next(Activity a) {
        a.findViewById(R.id.nextButton).performClick();
    }

    /** The shared tweet's text. */
    private static String tweet(Activity a) {
        a.findViewById(R.id.twitterButton).performClick();
        // getNextStartedActivity returns the share intent and removes it from the queue. The later
        // check in assertBackToVillage therefore sees only the village intent.
        Uri uri = shadowOf(a).getNextStartedActivity().getData();
        assertTrue(uri.toString().startsWith("https://twitter.com/intent/tweet?"));
        return uri.getQueryParameter("text");
    }

    private static void assertBackToVillage(Activity a) {
        next(a);
        assertEquals(VillageActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Returns item_count of the first row whose item_id equals itemId, or 0 if none matches.
     * equals compares the map's value with a boxed Integer, so a row holding another number type
     * would not match.
     */
    private int count(int itemId) {
        for (Object item : user.getItems()) {
            if (((Map) item).get("item_id").equals(itemId)) return (Integer) ((Map) item).get("item_count");
        }
        return 0;
    }

    /**
     * True when the item is among getIncreaseItems, the effects currently working, which the
     * events write to.
     */
    private boolean working(int itemId) {
        for (Object item : user.getIncreaseItems()) {
            if (((Map) item).get("item_id").equals(itemId)) return true;
        }
        return false;
    }

    @Test
    public void treasureScreensGiveOneItemPerBuildingAndReturnToTheVillage() {
        // Each row holds the screen, the building item id that produces, and the item id given for
        // each building.
        Object[][] screens = {
                {ChestnutActivity.class, 235, 247}, {FieldActivity.class, 186, 146}, {FruitsActivity.class, 90, 250},
                {MountainActivity.class, 187, 147}, {PeachActivity.class, 236, 248}, {PersimmonActivity.class, 234, 246},
                {SilkActivity.class, 183, 137}};
        // x moves each screen's buildings to a new column. Buildings from earlier rows stay, but
        // they are of other kinds and so don't change this row's count.
        int x = 0;
        for (Object[] screen : screens) {
            Map building = data.getItem((Integer) screen[1]);
            int item = (Integer) screen[2];
            // Two buildings on the first map and one on the second.
            user.insertBuilding(building, x, 0);
            user.insertBuilding(building, x, 1);
            user.insertBuilding2(building, x++, 0);
            Activity a = start(((Class<?>) screen[0]).asSubclass(Activity.class));
            String name = screen[0] + ": ";
            assertTrue(name + comment(a), comment(a).startsWith("佐藤さま。いつも村の運営ありがとうございます。"));
            assertEquals(name, View.GONE, a.findViewById(R.id.tableLayout).getVisibility());

            next(a);
            // Three buildings of this kind, two on the first map and one on the second, give a
            // count of 3, one item each.
            assertEquals(name, 3, count(item));
            assertTrue(name + comment(a), comment(a).startsWith("村人から"));
            // The result dialog repeats the comment exactly. Only after its OK button does the
            // table with the share buttons become visible.
            Dialog result = ShadowDialog.getLatestDialog();
            assertEquals(name, comment(a), ((TextView) result.findViewById(R.id.messageTextView)).getText().toString());
            result.findViewById(R.id.okButton).performClick();
            assertFalse(name, result.isShowing());
            assertEquals(name, View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
            assertTrue(name, tweet(a).contains("村人から" + data.getItem(item).get("item_name") + "をもらいました！"));
            assertBackToVillage(a);
        }
    }

    @Test
    public void theChineseEnvoyGivesTheTradeLetterThatSpeedsUpTheRice() {
        ChinaEnvoyActivity envoy = start(ChinaEnvoyActivity.class);
        assertTrue(comment(envoy).contains("佐藤を日本国王と認め"));
        // Item 249 is unused before the click, and both used and working after it.
        assertFalse(user.isUsedItem(249));
        next(envoy);
        assertTrue(user.isUsedItem(249));
        assertTrue(working(249));
        assertEquals("魏の使者から貿易の書状をもらいました！", comment(envoy));
        assertEquals("魏の使者から貿易の書状をもらいました！貿易により稲の発生速度があがります。",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTextView)).getText().toString());
        assertTrue(tweet(envoy).contains("佐藤村に魏からの使者がやってきました"));
        assertBackToVillage(envoy);
    }

    @Test
    public void visitorsWorkTheirEffectFromArrival() {
        // Each row holds the screen, the id of its effect item, the result comment and a tweet
        // fragment. The effect is checked right after start, before any click.
        Object[][] visitors = {
                {ComeOverActivity.class, 112, "渡来人の新型肥料により、\n1日間、稲の生育速度が倍になります", "佐藤村に渡来人がやってきました"},
                {ShamanActivity.class, 153, "呪術師のまじないにより、\n1日間、稲の発生速度が上がります", "佐藤村に呪術師がやってきました"},
                {ExorcistActivity.class, 154, "祈祷師の祈りにより、\n1日間、金銀の稲の発生率が上がります", "佐藤村に祈祷師がやってきました"}};
        for (Object[] visitor : visitors) {
            Activity a = start(((Class<?>) visitor[0]).asSubclass(Activity.class));
            assertTrue(visitor[0] + " works on arrival", working((Integer) visitor[1]));
            assertTrue(comment(a).contains("佐藤"));
            next(a);
            assertEquals(visitor[2], comment(a));
            assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
            assertTrue(tweet(a).contains((String) visitor[3]));
            assertBackToVillage(a);
        }
    }

    @Test
    public void theYamatoEnvoyRaisesTheOfficeRankAndRecordsIt() {
        // Starting at rank 3 makes 4 the promotion.
        TestSupport.prefs(context).edit().putInt("officeRank", 3).commit();
        // turned while the envoy speaks: still one promotion
        YamatoActivity yamato = Robolectric.buildActivity(YamatoActivity.class, new Intent(context, YamatoActivity.class)).setup().recreate().get();
        String rankName = data.getByRank(4);
        // The stored rank and a single history entry show the promotion is applied once, even
        // though the activity was built twice.
        assertEquals(4, TestSupport.prefs(context).getInt("officeRank", 0));
        assertEquals(1, user.getOfficeRankHistory().size());
        assertEquals(rankName, ((Map) user.getOfficeRankHistory().get(0)).get("office_rank_name"));
        assertTrue(comment(yamato).endsWith("佐藤村の長であるそなたに" + rankName + "の官位を授けよう"));
        next(yamato);
        assertEquals("官位「" + rankName + "」に任命されました！", comment(yamato));
        assertTrue(tweet(yamato).contains(rankName));
        assertBackToVillage(yamato);
    }

    @Test
    public void theCaveTellsItsStoryInTwoSteps() {
        // The cave has no effect to check: one next click shows the second line of text, and the
        // next returns to the village.
        CaveActivity cave = start(CaveActivity.class);
        assertFalse(comment(cave).isEmpty());
        next(cave);
        assertEquals("魔神族は必ず反乱をおこす？村から追放しないと大変なことになる？", comment(cave));
        assertBackToVillage(cave);
    }

    /** Starts the god and waits for the surname's rank from the server. */
    private GodActivity god() throws Exception {
        // The server must run before the screen is built, since starting it sends the rank request
        // and shows a loading dialog.
        GameServer.start();
        GodActivity god = start(GodActivity.class);
        // Once the rank arrives the loading dialog closes. It must still be the latest dialog,
        // meaning nothing else was shown while loading.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.idleUntil(() -> !loading.isShowing()));
        assertEquals(loading, ShadowDialog.getLatestDialog());
        assertFalse(comment(god).isEmpty());
        return god;
    }

    @Test
    public void theGodRewardsTheRightRankWhichACleverSpouseHints() throws Exception {
        // Spouse kind 3 is the one that gives a hint.
        TestSupport.prefs(context).edit().putString("spouseKind", "3").commit();
        GodActivity god = god();
        next(god);
        // The question quotes the surname between 「 and 」, and group 1 captures it.
        Matcher question = Pattern.compile("「(.+)」").matcher(comment(god));
        assertTrue(question.find());
        String myoji = question.group(1);
        assertEquals(View.VISIBLE, god.findViewById(R.id.answerEditText).getVisibility());
        // The hint dialog gives a rank as digits. Checking it against getMyojiByRank ties the hint
        // to the asked surname, so typing those digits is a right answer.
        Matcher hint = Pattern.compile(Pattern.quote(myoji) + "さんは(\\d+)位って聞いたことあるよ")
                .matcher(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(hint.matches());
        assertEquals(data.getMyojiByRank(Integer.parseInt(hint.group(1))), myoji);

        ((EditText) god.findViewById(R.id.answerEditText)).setText(hint.group(1));
        next(god);
        Matcher reward = Pattern.compile("よくできたな。ご褒美に(.+)をやろう").matcher(comment(god));
        assertTrue(comment(god), reward.matches());
        String goods = reward.group(1);
        // The reward is either rice, written as a number followed by 稲, or one item by name. For
        // example 300稲 would leave 1300 rice and a history row with current_ine 1300.
        if (goods.endsWith("稲")) {
            long prize = Long.parseLong(goods.replace("稲", ""));
            assertEquals(1000L + prize, IneCrypt.getInePoints(context));
            assertEquals(1000L + prize, ((Map) user.getIneUseHistory().get(0)).get("current_ine"));
        } else {
            assertEquals(1, user.getItems().size());
            assertEquals(goods, ((Map) user.getItems().get(0)).get("item_name"));
        }
        assertEquals(View.GONE, god.findViewById(R.id.answerEditText).getVisibility());
        assertTrue(tweet(god).contains("神様との勝負に勝利しました"));
        assertBackToVillage(god);
    }

    @Test
    public void anEmptyOrWrongAnswerGetsNothing() throws Exception {
        GodActivity god = god();
        next(god);
        assertTrue(comment(god).contains("は全国で何番目に多い族(名字)？"));
        // No clever spouse: no hint.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The other app is not installed, so its button opens a dialog with the not-installed
        // title.
        god.findViewById(R.id.elvoNexButton).performClick();
        assertEquals(context.getString(R.string.myoji_android_not_installed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        next(god);   // the answer field left empty
        assertEquals("残念、不正解じゃ。次回は頑張るのじゃ", comment(god));
        // An empty answer changes neither the rice nor the items, and the share table stays
        // hidden.
        assertEquals(1000L, IneCrypt.getInePoints(context));
        assertTrue(user.getItems().isEmpty());
        assertEquals(View.GONE, god.findViewById(R.id.tableLayout).getVisibility());
        assertBackToVillage(god);
    }

    @Test
    public void withoutARankFromTheServerTheGodOffersARetryOrTheVillage() throws Exception {
        GameServer.start();
        List<Runnable> requests = new ArrayList<>();
        // overrideExecutor collects each AsyncTask's work in requests instead of running it, so
        // the test decides when each rank request runs.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        GodActivity god = start(GodActivity.class);
        // myoji is replaced after start but before the queued request runs, so the request asks
        // for this surname.
        god.myoji = "名無";   // a surname the server does not know: it answers an empty RANK
        // On the first round the positive button retries and queues exactly one new request. On
        // the second the negative button gives up and returns to the village, leaving nothing
        // queued.
        for (int attempt = 0; attempt < 2; attempt++) {
            assertEquals(1, requests.size());
            requests.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("アクセスできません", shadowOf(dialog).getTitle().toString());
            assertEquals("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？", shadowOf(dialog).getMessage().toString());
            dialog.getButton(attempt == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(requests.isEmpty());
        assertEquals(VillageActivity.class.getName(), shadowOf(god).getNextStartedActivity().getComponent().getClassName());
        assertTrue(god.isFinishing());
    }
}
