/*
 * Robolectric tests for the preference list, backup and restore against a local GameServer, help
 * pages and the about screen. top() reaches the title screen through the splash screen's started
 * intent, and the preference and help screens are then built from the intents its buttons start.
 * backUp seeds preferences, rice points and a building, runs a backup and checks both the stored
 * fields and the password-protected database zip the server keeps; the restore tests depend on it
 * running first. Asynchronous results are awaited by polling until the latest alert has an
 * expected title.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;
import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.string.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/** Settings and help: the preference list, backup (by hand and at the title screen), restore, help pages, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Started in setUp; the backup tests read the fields and zip it stored for a user.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        server = GameServer.start();
    }

    private TopActivity top() {
        // The title screen is built from the intent the splash screen started, as on a device.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TopActivity top = Robolectric.buildActivity(TopActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // Clearing the permission request start means next() sees the start caused by the button
        // click.
        shadowOf(top).clearNextStartedActivities(); // the notification permission request
        return top;
    }

    private PreferenceActivity preferences() {
        TopActivity top = top();
        top.findViewById(R.id.preferenceButton).performClick();
        return Robolectric.buildActivity(PreferenceActivity.class, next(top, PreferenceActivity.class)).setup().get();
    }

    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if the next started activity is not of the expected class.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void clickItem(PreferenceActivity preferences, int position) {
        ListView list = preferences.findViewById(R.id.preferenceListView);
        // The row view is built fresh and passed with its position, so the listener receives the
        // same arguments as a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        // Returns null when no alert has been shown; String.valueOf turns a null title into the
        // text "null" rather than throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static boolean alertTitled(String title) {
        // Used as the polling condition while a network-backed dialog has not appeared yet.
        return title.equals(title(latestAlert()));
    }

    private static String message() {
        return String.valueOf(shadowOf(latestAlert()).getMessage());
    }

    @Test
    public void preferenceItemsDoWhatTheySay() throws Exception {
        PreferenceActivity preferences = preferences();
        // Without a registered player, items 0 and 1 only show notices and start nothing.
        clickItem(preferences, 0);
        assertTrue(message().startsWith("まだ村が作られていません。村を作ると"));
        clickItem(preferences, 1);
        assertEquals("まだ村が作られていません", message());
        assertNull(shadowOf(preferences).getNextStartedActivity());

        TestSupport.registerPlayer(preferences, "鈴木");
        clickItem(preferences, 0);
        next(preferences, UserMyPageActivity.class);
        // Item 3 opens help with the name faq_restore, which the help screen appends to the page
        // URL as an anchor.
        clickItem(preferences, 3);
        Intent help = next(preferences, HowToUseTopActivity.class);
        assertEquals("faq_restore", help.getStringExtra("name"));
        HowToUseTopActivity howTo = Robolectric.buildActivity(HowToUseTopActivity.class, help).setup().get();
        assertEquals("https://www.howto-guide.example/howToUseAndroid/myojiYayoi/howToUse.html#faq_restore",
                shadowOf((WebView) howTo.findViewById(R.id.howToUseWebView)).getLastLoadedUrl());

        // Item 4 asks for confirmation first; the positive button then opens the inquiry page in a
        // view intent.
        clickItem(preferences, 4);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent inquiry = shadowOf(preferences).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, inquiry.getAction());
        assertEquals("https://www2.game-inquiry.example/gameInquiryOther/main.htm?app=myojiYayoi&os=Android", inquiry.getDataString());

        ListView list = preferences.findViewById(R.id.preferenceListView);
        // Item 5's caption is the version text, which the about screen also shows.
        assertEquals("13.0", ((Map<?, ?>) list.getAdapter().getItem(5)).get("caption"));
        preferences.findViewById(R.id.closeButton).performClick();
        assertTrue(preferences.isFinishing());
    }

    /** Backs up from the preferences and checks what the server keeps: the values and the password zip of the user DB. */
    private String backUp(PreferenceActivity preferences) throws Exception {
        String email = TestSupport.registerPlayer(preferences, "高橋");
        // Distinct values for each field let the checks below show that each one reached the
        // server.
        TestSupport.prefs(preferences).edit().putInt("officeRank", 12).putString("ineFace", "012401240124012401240124012401")
                .putInt("mapSize", 7).putLong("yamatoTime", 12345L).commit();
        IneCrypt.setInePoints(preferences, 777L);
        // One building for item 313 is inserted; the restore test later expects position_y 2 from
        // it.
        MyojiYayoiUserData.getInstance(preferences, null).insertBuilding(MyojiYayoiData.getInstance(preferences, preferences.getAssets()).getItem(313), 1, 2);

        clickItem(preferences, 1);
        assertEquals("データをバックアップ", title(latestAlert()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backup runs asynchronously, and its result dialog shows the email used as the user
        // ID.
        assertTrue(TestSupport.idleUntil(() -> alertTitled("バックアップ")));
        assertTrue(message().endsWith("メールアドレス(ユーザーID)：" + email));

        // The server keeps the fields as strings, so numbers are compared as text.
        Map<String, String> fields = server.backupFields(email);
        assertEquals("777", fields.get("inePoints"));
        assertEquals("12", fields.get("officeRank"));
        assertEquals("7", fields.get("mapSize"));
        assertEquals("12345", fields.get("yamatoTime"));
        // The zip is opened with the hashed form of the test password; it must hold one encrypted
        // entry named yayoidb.sql that is not empty.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.backupZip(Integer.parseInt(server.user(email).get("userId")))),
                StringUtil.encryptionPassword(TestSupport.PASSWORD).toCharArray());
        LocalFileHeader entry = zip.getNextEntry();
        assertTrue(entry.isEncrypted() && entry.getFileName().equals("yayoidb.sql") && zip.readAllBytes().length > 0);
        return email;
    }

    private static void restore(PreferenceActivity preferences, String email, String password) {
        // Item 2 opens a custom dialog with email and password fields; OK starts the restore.
        clickItem(preferences, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.emailText)).setText(email);
        ((TextView) dialog.findViewById(R.id.passwordText)).setText(password);
        dialog.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void backupThenRestoreOnAFreshInstallBringsTheVillageBack() throws Exception {
        PreferenceActivity old = preferences();
        String email = backUp(old);

        // a fresh install: no preferences, no rice, no user database
        TestSupport.prefs(old).edit().clear().commit();
        IneCrypt.setInePoints(old, 0L);
        TestSupport.resetData();
        RuntimeEnvironment.getApplication().deleteDatabase("yayoidb");

        PreferenceActivity preferences = preferences();
        restore(preferences, email, TestSupport.PASSWORD);
        assertTrue(TestSupport.idleUntil(() -> alertTitled("引き継ぎ完了")));
        assertEquals(email, TestSupport.prefs(preferences).getString("email", ""));
        // The restore stores the hashed password, not the one typed in.
        assertEquals(StringUtil.encryptionPassword(TestSupport.PASSWORD), TestSupport.prefs(preferences).getString("password", ""));
        assertEquals("高橋", TestSupport.prefs(preferences).getString("myoji", ""));
        assertEquals(12, TestSupport.prefs(preferences).getInt("officeRank", 0));
        assertEquals(7, TestSupport.prefs(preferences).getInt("mapSize", 0));
        assertEquals(12345L, TestSupport.prefs(preferences).getLong("yamatoTime", 0));
        assertEquals(777L, IneCrypt.getInePoints(preferences));

        // Resetting again makes getInstance open the restored database file instead of a copy
        // loaded before the restore.
        TestSupport.resetData(); // the app restarts after a restore
        List<Map<String, Object>> buildings = MyojiYayoiUserData.getInstance(preferences, null).getBuilding();
        assertEquals(1, buildings.size());
        assertEquals(313, buildings.get(0).get("item_id"));
        assertEquals(2, buildings.get(0).get("position_y"));
    }

    @Test
    public void restoreWithAWrongPasswordShowsTheNoticeAndKeepsTheVillage() throws Exception {
        PreferenceActivity preferences = preferences();
        String email = backUp(preferences);
        restore(preferences, email, "wrong");
        assertTrue(TestSupport.idleUntil(() -> alertTitled("お知らせ")));
        // A wrong password shows this notice and leaves the email, rice points and building as
        // they were.
        assertEquals("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。", message());
        assertEquals(email, TestSupport.prefs(preferences).getString("email", ""));
        assertEquals(777L, IneCrypt.getInePoints(preferences));
        assertEquals(1, MyojiYayoiUserData.getInstance(preferences, null).getBuilding().size());
    }

    @Test
    public void restoreWhoseArchiveWillNotOpenShowsTheNoticeAndKeepsTheVillage() throws Exception {
        PreferenceActivity preferences = preferences();
        String email = backUp(preferences);
        // the password changed on My Page after the backup, so the archive still wants the old one
        assertEquals("success", TestSupport.call("userMyPage", "originEmail", email, "originHashedPassword",
                TestSupport.prefs(preferences).getString("password", ""), "email", email, "hashedPassword", StringUtil.encryptionPassword("newSecret")));
        restore(preferences, email, "newSecret");
        assertTrue(TestSupport.idleUntil(() -> alertTitled("お知らせ")));
        MyojiYayoiUserData user = MyojiYayoiUserData.getInstance(preferences, null);
        // After the archive fails to open, the database file still exists and still holds the
        // building.
        assertTrue(new File(user.getReadableDatabase().getPath()).exists());
        assertEquals(1, user.getBuilding().size());
    }

    @Test
    public void titleScreenBacksUpByItselfOnALaterStart() throws Exception {
        String email = TestSupport.registerPlayer(RuntimeEnvironment.getApplication(), "田中");
        // A stored lastBootTime of 1 is what this test sets so that the title screen backs up on
        // its own.
        TestSupport.prefs(RuntimeEnvironment.getApplication()).edit().putLong("lastBootTime", 1L).commit();
        top();
        assertTrue(TestSupport.idleUntil(() -> server.backupFields(email) != null));
        // The automatic backup sends createImage as true, and the test expects 500 rice points in
        // it.
        assertEquals("true", server.backupFields(email).get("createImage"));
        assertEquals("500", server.backupFields(email).get("inePoints"));
        assertTrue(server.backupZip(Integer.parseInt(server.user(email).get("userId"))).length > 0);
    }

    @Test
    public void helpAndAboutFromTheTitleAndTheMenu() throws Exception {
        TopActivity top = top();
        top.findViewById(R.id.howToUseButton).performClick();
        HowToUseTopActivity howTo = Robolectric.buildActivity(HowToUseTopActivity.class, next(top, HowToUseTopActivity.class)).setup().get();
        WebView web = howTo.findViewById(R.id.howToUseWebView);
        assertEquals("https://www.howto-guide.example/howToUseAndroid/myojiYayoi/howToUse.html", shadowOf(web).getLastLoadedUrl());
        // An external link returns true and starts a view intent for that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/page"));
        assertEquals("https://www.example.com/page", shadowOf(howTo).getNextStartedActivity().getDataString());
        // An anchor within the help page also returns true but starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "howToUse.html#top"));
        assertNull(shadowOf(howTo).getNextStartedActivity());

        top.findViewById(R.id.aboutButton).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(top, AboutActivity.class)).setup().get();
        // The about text shows the same 13.0 version as the preference list.
        assertTrue(((TextView) about.findViewById(R.id.aboutTextView)).getText().toString().contains("バージョン 13.0"));
        about.findViewById(R.id.closeButton).performClick();
        assertTrue(about.isFinishing());

        // the game menu's help button, here on the charge screen
        TestSupport.registerPlayer(top, "伊藤");
        // Registering first lets the charge screen build its game menu, whose help button opens
        // HowToUseActivity.
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        charge.findViewById(R.id.menuHowToUseImageButton).performClick();
        HowToUseActivity menuHelp = Robolectric.buildActivity(HowToUseActivity.class, next(charge, HowToUseActivity.class)).setup().get();
        WebView menuWeb = menuHelp.findViewById(R.id.howToUseWebView);
        assertEquals("https://www.howto-guide.example/howToUseAndroid/myojiYayoi/howToUse.html", shadowOf(menuWeb).getLastLoadedUrl());
        // Links in the menu help page open outside the app through ACTION_VIEW.
        assertTrue(shadowOf(menuWeb).getWebViewClient().shouldOverrideUrlLoading(menuWeb, "http://www.example.com/faq"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(menuHelp).getNextStartedActivity().getAction());
    }
}
