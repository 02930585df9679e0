/*
 * Starts the app from its splash screen and builds each following activity from the Intent its
 * predecessor started. It then runs the main looper for about two seconds so that posted work and
 * server replies can finish, and draws the decor view into a bitmap at its laid-out size.
 */
package net.elvonex.myojiYayoi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import gameserver.GameServer;

/**
 * The start: Robolectric is the Android host here. Starts the stand-in game server, launches the
 * manifest's launcher activity, follows what it starts to TopActivity and writes
 * target/screens/top.png. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        GameServer.start();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next;
        // Stops at TopActivity, or earlier if a screen starts nothing; the last activity built is
        // the one captured.
        while (!(activity instanceof TopActivity) && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Twenty idle passes 100 ms apart let posted tasks and replies from other threads reach
        // the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/top.png");
        // Creates target/screens if it is missing; the PNG is written at quality 100.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("AppStart: " + activity.getClass().getSimpleName() + " -> " + out.getAbsolutePath());
    }
}
