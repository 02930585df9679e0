/*
 * Drives the registration screens, the opening story and the my page under Robolectric against the
 * local GameServer, clicking views the way a player would. Each step reads the intent the current
 * activity started, builds the next activity from it with next, and checks what the app stored.
 * That means shared preferences, rice points through IneCrypt, resident and history rows in
 * MyojiYayoiUserData, and the user record the server holds. Dialogs come from background work, so
 * the helpers wait on the main looper before reading a dialog or pressing its buttons.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;
import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.string.StringUtil;

/** Registering, the opening story and the my page, reached as the program reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singleton data helpers before the server starts, so this test's new
        // application opens empty databases instead of closed ones left by an earlier test.
        TestSupport.resetData();
        GameServer.start();
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each started screen can
     * be followed once. Building from that intent passes its extras on. With no intent,
     * getComponent throws a NullPointerException before the class check.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Registration and updates answer from background work, so this polls until the latest dialog
     * has exactly this title. String.valueOf keeps a null title from throwing, and the title also
     * serves as the assertion's failure message.
     */
    private static AlertDialog dialogTitled(String title) throws InterruptedException {
        assertTrue(title, TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The click is delivered through the main looper, so idling it runs the button's handler
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Walks the whole path: splash, title screen, registration form, completion dialog, game
     * start, second story page and the welcome dialog that opens the village.
     */
    @Test
    public void registeringFromTheTitleLeadsThroughTheOpeningToTheVillage() throws Exception {
        TopActivity top = next(Robolectric.buildActivity(SplashActivity.class).setup().get(), TopActivity.class);
        top.findViewById(R.id.nextButton).performClick();
        UserRegistActivity regist = next(top, UserRegistActivity.class);
        type(regist, R.id.myojiText, "佐藤");
        type(regist, R.id.nicknameText, "taro");
        ((RadioButton) regist.findViewById(R.id.radio0)).setChecked(true);
        type(regist, R.id.spouseNameText, "hanako");
        regist.findViewById(R.id.registButton).performClick();

        AlertDialog done = dialogTitled("村登録完了");
        String email = TestSupport.prefs(regist).getString("email", "");
        assertTrue(email, email.matches("[0-9a-f-]{12}@mail-host\\.example"));
        // The stored password is the hashed form of TestSupport.PASSWORD, not the plain text.
        assertEquals(StringUtil.encryptionPassword(TestSupport.PASSWORD), TestSupport.prefs(regist).getString("password", ""));
        assertEquals("taro", TestSupport.prefs(regist).getString("nickname", ""));
        assertEquals("0", TestSupport.prefs(regist).getString("sex", ""));
        // No spouse kind is typed into the form, so this value comes from the app. Its label is
        // the one the game start message below shows.
        assertEquals("1", TestSupport.prefs(regist).getString("spouseKind", ""));
        assertEquals("hanako", TestSupport.prefs(regist).getString("spouseName", ""));
        // A new registration starts with 500 rice, the same amount the history row below records
        // for the download bonus.
        assertEquals(500L, IneCrypt.getInePoints(regist));
        List<?> residents = MyojiYayoiUserData.getInstance(regist, regist.getAssets()).getResident();
        assertEquals("佐藤", ((Map<?, ?>) residents.get(0)).get("myoji"));
        assertEquals("佐藤", GameServer.start().user(email).get("myoji"));

        // The neutral button both finishes the form and starts GameStartActivity.
        press(done, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(regist.isFinishing());
        GameStartActivity start = next(regist, GameStartActivity.class);
        assertEquals("佐藤さんは\n働き者系の伴侶を得ました！", TestSupport.text(start, R.id.messageTextView));
        // With sex "0" chosen here, the spouse image is woman100. The next test, with sex "1",
        // gets man100.
        assertEquals(R.drawable.woman100, shadowOf(((ImageView) start.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

        start.findViewById(R.id.nextButton).performClick();
        assertTrue(start.isFinishing());
        GameStart2Activity start2 = next(start, GameStart2Activity.class);
        WebView webView = start2.findViewById(R.id.webView);
        assertEquals("file:///android_asset/html/gameStart2.html", shadowOf(webView).getLastLoadedUrl());
        // True means the activity's WebViewClient handles that URL itself rather than letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/html/gameStart.html"));
        Map<?, ?> bonus = (Map<?, ?>) MyojiYayoiUserData.getInstance(start2, start2.getAssets()).getIneUseHistory().get(0);
        assertEquals("ダウンロード特典", bonus.get("item_name"));
        assertEquals(500L, bonus.get("ine"));

        // The negative button of the welcome dialog is the one that opens the village, with the
        // firstTime extra set.
        press(dialogTitled("弥生村を作ろう！へようこそ"), DialogInterface.BUTTON_NEGATIVE);
        Intent village = shadowOf(start2).getNextStartedActivity();
        assertEquals(VillageActivity.class.getName(), village.getComponent().getClassName());
        assertTrue(village.getBooleanExtra("firstTime", false));
        assertTrue(start2.isFinishing());
    }

    /**
     * An earlier village left a surname, nickname and sex in preferences but no email. The form
     * opens pre-filled under a notice dialog and refuses to register without a spouse name. On
     * success it keeps the 1200 rice instead of granting 500.
     */
    @Test
    public void anEarlierVillageIsRefilledChecksTheFormAndKeepsItsRice() throws Exception {
        TestSupport.prefs(RuntimeEnvironment.getApplication())
                .edit().putString("myoji", "奇名").putString("nickname", "old").putString("sex", "1").commit();
        IneCrypt.setInePoints(RuntimeEnvironment.getApplication(), 1200L);
        UserRegistActivity regist = Robolectric.buildActivity(UserRegistActivity.class).setup().get();
        assertEquals("村情報の引き継ぎのため、次の情報の入力をお願いします", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("奇名", TestSupport.text(regist, R.id.myojiText));
        assertEquals("old", TestSupport.text(regist, R.id.nicknameText));
        assertTrue(((RadioButton) regist.findViewById(R.id.radio1)).isChecked());

        regist.findViewById(R.id.registButton).performClick();
        assertEquals("伴侶の名前を入力してください", message(ShadowAlertDialog.getLatestAlertDialog()));
        // An empty email shows that the refused attempt registered nothing.
        assertEquals("", TestSupport.prefs(regist).getString("email", ""));

        type(regist, R.id.spouseNameText, "tome");
        regist.findViewById(R.id.registButton).performClick();
        press(dialogTitled("村登録完了"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1200L, IneCrypt.getInePoints(regist));
        // Unlike a fresh registration, no resident row with the surname is added here.
        assertTrue(MyojiYayoiUserData.getInstance(regist, regist.getAssets()).getResident().isEmpty());
        assertEquals("3", TestSupport.prefs(regist).getString("spouseKind", ""));
        GameStartActivity start = next(regist, GameStartActivity.class);
        assertEquals("奇名さんは\n頭脳系の伴侶を得ました！", TestSupport.text(start, R.id.messageTextView));
        assertEquals(R.drawable.man100, shadowOf(((ImageView) start.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Item 0 of the preference list opens the my page, which then loads the profile from the
     * server in the background. A non-empty email field marks that load as finished.
     */
    private UserMyPageActivity openMyPage() throws Exception {
        PreferenceActivity preference = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ListView list = preference.findViewById(R.id.preferenceListView);
        list.performItemClick(null, 0, 0);
        UserMyPageActivity myPage = next(preference, UserMyPageActivity.class);
        assertTrue(TestSupport.idleUntil(() -> ((EditText) myPage.findViewById(R.id.emailText)).length() > 0));
        return myPage;
    }

    @Test
    public void myPageLoadsTheProfileAndStoresWhatTheServerAccepted() throws Exception {
        // registerPlayer stores nickname "tester", sex "1" and spouse kind "1", which the profile
        // fields below reflect.
        String email = TestSupport.registerPlayer(RuntimeEnvironment.getApplication(), "佐藤");
        UserMyPageActivity myPage = openMyPage();
        assertEquals(email, TestSupport.text(myPage, R.id.emailConfirmText));
        assertEquals("", TestSupport.query("userMyPageJSON.htm")); // the e-mail and password went in the body
        assertEquals("tester", TestSupport.text(myPage, R.id.nicknameText));
        assertTrue(((RadioButton) myPage.findViewById(R.id.radio1)).isChecked());
        assertEquals("佐藤", TestSupport.text(myPage, R.id.myojiText));
        // Kind "1" shows the same label the registration test saw in its game start message.
        assertEquals("働き者系", TestSupport.text(myPage, R.id.spouseKindText));

        type(myPage, R.id.nicknameText, "jiro");
        type(myPage, R.id.passwordText, "newSecret");
        type(myPage, R.id.introductionText, "よろしく");
        ((RadioButton) myPage.findViewById(R.id.radio0)).setChecked(true);
        myPage.findViewById(R.id.updateButton).performClick();
        AlertDialog done = dialogTitled("更新完了");
        // The typed password is compared in hashed form, both in the preferences and in the server
        // record.
        String hashed = StringUtil.encryptionPassword("newSecret");
        assertEquals(hashed, TestSupport.prefs(myPage).getString("password", ""));
        assertEquals("jiro", TestSupport.prefs(myPage).getString("nickname", ""));
        assertEquals("0", TestSupport.prefs(myPage).getString("sex", ""));
        Map<String, String> user = GameServer.start().user(email);
        assertEquals(hashed, user.get("password"));
        assertEquals("jiro", user.get("nickname"));
        assertEquals("よろしく", user.get("introduction"));
        press(done, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(myPage.isFinishing());
    }

    /**
     * Entering an email that another player already holds makes the update fail. Both the local
     * profile and the server record stay as they were.
     */
    @Test
    public void myPageRefusesAnEmailThatAnotherPlayerUses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String taken = TestSupport.registerPlayer(context, "鈴木");
        String own = TestSupport.registerPlayer(context, "佐藤");
        UserMyPageActivity myPage = openMyPage();
        type(myPage, R.id.emailText, taken);
        type(myPage, R.id.nicknameText, "jiro");
        myPage.findViewById(R.id.updateButton).performClick();
        // The failure message appears only after the server answers, so this polls for it.
        assertTrue(TestSupport.idleUntil(() -> "登録できませんでした。再度お試しください。".equals(message(ShadowAlertDialog.getLatestAlertDialog()))));
        assertEquals(own, TestSupport.prefs(myPage).getString("email", ""));
        assertEquals("tester", TestSupport.prefs(myPage).getString("nickname", ""));
        assertEquals("tester", GameServer.start().user(own).get("nickname"));
        // After a refused update the my page stays open, unlike the successful update above, which
        // finishes it.
        assertFalse(myPage.isFinishing());
    }
}
