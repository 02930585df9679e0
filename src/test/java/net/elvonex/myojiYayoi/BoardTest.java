/*
 * Checks the board screens under Robolectric against the local GameServer. Each test first seeds
 * threads and comments as other players through TestSupport.call. It then registers the device's
 * own player, opens a screen and follows the intents it starts into the list, create, thread and
 * poster detail screens. Lists and dialogs fill in from background work, so assertions poll
 * adapter rows and the latest dialog with idleUntil before comparing. The fields hold the running
 * server, the test application and the hashed password that the seeding helpers send.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;
import net.myoji_yurai.util.string.StringUtil;

/** Board: the thread list, creating a thread, a thread's comments (post, search, pages, delete own) and a poster's village. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    private GameServer server;
    private Context app;
    private String password;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        server = GameServer.start();
        app = RuntimeEnvironment.getApplication();
        // Every player in these tests is registered with this hash, so the seeding helpers can
        // post as any of them.
        password = StringUtil.encryptionPassword(TestSupport.PASSWORD);
    }

    /** The text of that view in each list row. */
    private static List<String> rows(Activity a, int id) {
        ListView lv = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<String>();
        // Rows are built fresh from the adapter with no recycled view, so they reflect the
        // adapter's data rather than what is laid out. While no adapter is set the result is
        // empty, which the polling conditions rely on.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        }
        return out;
    }

    private static void clickRow(Activity a, int position) {
        ListView lv = a.findViewById(R.id.listView);
        // A freshly built row is passed as the clicked view, and the position doubles as the row
        // id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" instead of throwing when there is no dialog or no message, so polling lambdas
        // can call equals on it from the start.
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The post button and the confirmation's post. */
    private static void post(Activity form) {
        form.findViewById(R.id.postButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The next screen the activity started, built from its intent. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The board as the menu's board button opens it (no extras: thread 1), once thread and comments have come. */
    private static ThreadViewActivity board() throws Exception {
        // Waits for both the thread name and at least one comment row before returning, so callers
        // can read either at once.
        ThreadViewActivity board = Robolectric.buildActivity(ThreadViewActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.text(board, R.id.threadNameTextView).length() > 0 && rows(board, R.id.commentTextView).size() > 0));
        return board;
    }

    private void comment(String email, String text) throws Exception {
        // Posts to thread 1, the thread the board opens without extras. The pairs go in a GET
        // query, while the app's own posts leave the query empty.
        TestSupport.call("threadCommentCreate", "threadId", "1", "threadComments", text, "email", email, "hashedPassword", password, "appVersion", "175", "os", "1");
    }

    private void thread(String email, String title) throws Exception {
        TestSupport.call("threadCreate", "theme", "01", "threadTitle", title, "threadComments", "本文", "email", email, "hashedPassword", password);
    }

    @Test
    public void theListShowsTenThreadsAPageNewestFirstAndOpensTheChosenOne() throws Exception {
        String other = TestSupport.otherPlayer("書込");
        // nanoTime makes these titles unique, so they cannot be confused with other threads the
        // server may hold.
        String tag = "t" + System.nanoTime();
        // i runs from 0 to 10, making 11 threads, one more than a page holds.
        for (int i = 0; i <= 10; i++) thread(other, tag + "-" + i);
        Thread.sleep(5); // a later update time than the threads just made
        comment(other, "x"); // thread 1, the board the menu opens, now has a comment and heads the list
        TestSupport.registerPlayer(app, "板見");
        ThreadViewActivity board = board();
        board.findViewById(R.id.threadListButton).performClick();
        ThreadListActivity list = follow(board, ThreadListActivity.class);
        // Following the list button finishes the board.
        assertTrue(board.isFinishing());

        // Page 1 is headed by thread 1 because of its later comment, then tag-10 down to tag-2,
        // nine threads newest first, for ten rows. So row 1 is tag-10 and page 2 starts with
        // tag-1.
        assertTrue(TestSupport.idleUntil(() -> rows(list, R.id.titleTextView).size() == 10));
        assertEquals(tag + "-10", rows(list, R.id.titleTextView).get(1));
        assertTrue(rows(list, R.id.dateTextView).get(0).startsWith("最終投稿日:"));
        list.findViewById(R.id.nextButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> rows(list, R.id.titleTextView).size() > 0 && rows(list, R.id.titleTextView).get(0).equals(tag + "-1")));
        assertTrue(list.findViewById(R.id.previousButton).isEnabled());
        list.findViewById(R.id.previousButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> rows(list, R.id.titleTextView).size() > 1 && rows(list, R.id.titleTextView).get(1).equals(tag + "-10")));

        // Row 1 is tag-10, which the opened thread's name then confirms.
        clickRow(list, 1);
        ThreadViewActivity thread = follow(list, ThreadViewActivity.class);
        assertTrue(list.isFinishing());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.text(thread, R.id.threadNameTextView).equals(tag + "-10")));
    }

    /**
     * Thread creation checks the title, then the body, then the account. With both fields filled
     * but no registered player the request fails; after registering it succeeds and the new thread
     * heads the list.
     */
    @Test
    public void aNewThreadNeedsAnAccountTitleAndTextThenHeadsTheList() throws Exception {
        ThreadListActivity list = Robolectric.buildActivity(ThreadListActivity.class).setup().get();
        list.findViewById(R.id.createThreadButton).performClick();
        ThreadCreateActivity create = follow(list, ThreadCreateActivity.class);
        assertTrue(list.isFinishing());
        String title = "題" + System.nanoTime();

        post(create);
        assertEquals("タイトルを入力してください", message());
        ((EditText) create.findViewById(R.id.titleEditText)).setText(title);
        post(create);
        assertEquals("本文を入力してください", message());
        ((EditText) create.findViewById(R.id.commentEditText)).setText("はじめまして");
        // No player is registered yet, so this attempt ends with the failure dialog.
        post(create);
        assertTrue(TestSupport.idleUntil(() -> message().equals("作成できませんでした。再度お試しください。")));

        TestSupport.registerPlayer(app, "立板");
        post(create);
        assertTrue(TestSupport.idleUntil(() -> message().equals("作成完了しました")));
        assertEquals("", TestSupport.query("threadCreate.htm")); // the e-mail and password went in the body
        // The negative button closes the result dialog and moves on to the board, finishing the
        // form.
        press(AlertDialog.BUTTON_NEGATIVE);
        ThreadViewActivity board = follow(create, ThreadViewActivity.class);
        assertTrue(create.isFinishing());
        board.findViewById(R.id.threadListButton).performClick();
        ThreadListActivity again = follow(board, ThreadListActivity.class);
        assertTrue(TestSupport.idleUntil(() -> rows(again, R.id.titleTextView).size() > 0));
        assertEquals(title, rows(again, R.id.titleTextView).get(0));
    }

    /**
     * Seeds eleven comments containing a unique word and one without it, then posts the player's
     * own. Searching the word finds twelve comments: ten on page 1 and two on page 2.
     */
    @Test
    public void aPostedCommentShowsIsFoundByItsWordPagesAndOnlyItsPosterDeletesIt() throws Exception {
        String other = TestSupport.otherPlayer("他人");
        thread(other, "雑談");
        String word = "w" + System.nanoTime();
        for (int i = 0; i <= 10; i++) comment(other, word + " 他" + i);
        comment(other, "関係なし");
        TestSupport.registerPlayer(app, "書手");
        ThreadViewActivity board = board();

        board.findViewById(R.id.createThreadCommentButton).performClick();
        Intent intent = shadowOf(board).getNextStartedActivity();
        // The comment form is told which thread to post to. The board opened without extras is
        // thread 1.
        assertEquals(1, intent.getIntExtra("threadId", 0));
        ThreadCommentCreateActivity create = Robolectric.buildActivity(ThreadCommentCreateActivity.class, intent).setup().get();
        post(create);
        assertEquals("本文を入力してください", message());
        ((EditText) create.findViewById(R.id.commentEditText)).setText(word + " 自分");
        post(create);
        assertTrue(TestSupport.idleUntil(() -> message().equals("投稿完了しました")));
        assertEquals("", TestSupport.query("threadCommentCreate.htm"));
        press(AlertDialog.BUTTON_NEGATIVE);
        ThreadViewActivity view = follow(create, ThreadViewActivity.class);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.text(view, R.id.threadNameTextView).length() > 0 && rows(view, R.id.commentTextView).contains(word + " 自分")));
        assertEquals(word + " 自分", rows(view, R.id.commentTextView).get(0));
        // "tester" is the nickname registerPlayer stored.
        assertTrue(rows(view, R.id.dateTextView).get(0).startsWith("投稿者:tester(Android) 投稿日時:"));

        EditText search = view.findViewById(R.id.searchWordEditText);
        search.setText(word);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Matches come newest first: the player's own comment, then 他10 down to 他2, filling ten
        // rows. So row 9 is 他2, and page 2 holds 他1 and 他0.
        assertTrue(TestSupport.idleUntil(() -> rows(view, R.id.commentTextView).size() == 10 && rows(view, R.id.commentTextView).get(9).equals(word + " 他2")));
        view.findViewById(R.id.nextButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> rows(view, R.id.commentTextView).equals(Arrays.asList(word + " 他1", word + " 他0"))));
        assertEquals("弥生村掲示板(2ページ)", TestSupport.text(view, R.id.titleTextView));
        view.findViewById(R.id.previousButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> rows(view, R.id.commentTextView).size() == 10));

        // Row 0 is the player's own comment, so the click offers deletion. Other posters' rows
        // lead to their village instead, as the last test shows.
        clickRow(view, 0);
        assertEquals("コメントを削除しますか？", message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.idleUntil(() -> message().equals("削除完了しました")));
        press(AlertDialog.BUTTON_NEGATIVE);
        // After the delete, row 0 is 他10 and not 関係なし, which was posted later. So the reload keeps
        // the search word.
        assertTrue(TestSupport.idleUntil(() -> rows(view, R.id.commentTextView).size() > 0 && rows(view, R.id.commentTextView).get(0).equals(word + " 他10")));

        // The charge button asks first, and its positive button opens the inquiry page through a
        // view intent.
        view.findViewById(R.id.chargeButton).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("https://support.example/gameInquiry/main.htm?app=myojiYayoi&os=Android"), shadowOf(view).getNextStartedActivity().getData());
        view.findViewById(R.id.faqButton).performClick();
        assertEquals(HowToUseActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        // After these two buttons the board is finishing.
        assertTrue(view.isFinishing());
    }

    /**
     * A poster who sent village status gets a detail screen with its values, maps and a button for
     * another app. A poster who never sent one gets a notice, and the screen closes.
     */
    @Test
    public void aPostersVillageShowsItsValuesMapsAndSisterAppAndAPosterWithoutOneIsTold() throws Exception {
        // Population 2500, with points set to population * 10, gives the 25,000 shown below.
        // Satisfaction 345 is what appears as level 3 and 45%.
        String poster = TestSupport.otherVillage("投稿", 2500, 9);
        String newcomer = TestSupport.otherPlayer("新参");
        thread(poster, "雑談");
        comment(newcomer, "新参です");
        comment(poster, "村を見てね");
        TestSupport.registerPlayer(app, "閲覧");
        ThreadViewActivity board = board();
        // The newest comment comes first, so row 0 is the poster's and row 1 the newcomer's.
        assertEquals("村を見てね", rows(board, R.id.commentTextView).get(0));

        clickRow(board, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(board).getNextStartedActivity();
        String userId = server.user(poster).get("userId");
        // The detail screen is keyed by the server's numeric user id, not the email.
        assertEquals(Integer.parseInt(userId), intent.getIntExtra("userId", 0));
        ThreadViewDetailActivity detail = Robolectric.buildActivity(ThreadViewDetailActivity.class, intent).setup().get();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.text(detail, R.id.titleTextView).equals("投稿村")));
        assertEquals(Arrays.asList("村人数2,500", "官位 従七位下", "25,000稲", "村人の満足度 レベル3 45%"), Arrays.asList(TestSupport.text(detail, R.id.populationTextView),
                TestSupport.text(detail, R.id.officialRankTextView), TestSupport.text(detail, R.id.pointsTextView), TestSupport.text(detail, R.id.satisfactionTextView)));
        WebView web = detail.findViewById(R.id.webView);
        // The map page is addressed by that same user id.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/userMapsAndroid.htm?userId=" + userId + "&q="));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mapButton).getVisibility());
        detail.findViewById(R.id.mapButton).performClick();
        // The map button switches the page to map number 2 of the same user.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?userId=" + userId + "&mapNo=2&q="));

        // The button text is built from the poster's surname.
        assertEquals("投稿族の詳細", TestSupport.text(detail, R.id.elvoNexButton));
        detail.findViewById(R.id.elvoNexButton).performClick();
        assertEquals(detail.getString(R.string.myoji_android_confirm_goto_market), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming opens the other app's store page by its package name.
        assertEquals(Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid"), shadowOf(detail).getNextStartedActivity().getData());
        detail.findViewById(R.id.closeButton).performClick();
        assertTrue(detail.isFinishing());

        clickRow(board, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        ThreadViewDetailActivity none = follow(board, ThreadViewDetailActivity.class);
        // The newcomer only registered and never sent village status, so the detail screen reports
        // that there is no village.
        assertTrue(TestSupport.idleUntil(() -> message().equals("まだ村情報がありません")));
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button of that notice closes the detail screen.
        assertTrue(none.isFinishing());
    }
}
