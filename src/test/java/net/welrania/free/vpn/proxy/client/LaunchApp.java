package net.welrania.free.vpn.proxy.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.welrania.free.vpn.proxy.client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -B test -Dtest=LaunchApp): starts the stand-in servers, launches
 * MainActivity as the launcher icon would, lets the session start and prints the screen. With
 * -Dclick="A,B" it clicks the views showing those texts in turn, following any activity the app
 * opens, and prints the screen after each.
 */
@RunWith(AppTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        StandInSetup.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppDriver.settle(Long.getLong("wait", 4000));
        print(screen, "started");
        String clicks = System.getProperty("click", "");
        for (String text : clicks.split(",")) {
            if (text.trim().isEmpty()) {
                continue;
            }
            boolean clicked = AppDriver.click(screen, text.trim());
            AppDriver.settle(Long.getLong("wait", 4000));
            Activity next = AppDriver.followStarted(screen);
            if (next != null) {
                screen = next;
                AppDriver.settle(Long.getLong("wait", 4000));
            }
            print(screen, clicked ? "after clicking \"" + text.trim() + "\"" : "no view shows \"" + text.trim() + "\"");
        }
    }

    private int shots = 0;

    private void print(Activity screen, String when) throws Exception {
        System.out.println("=== " + screen.getClass().getSimpleName() + ", " + when
                + (AppDriver.dialog() != null ? " (dialog on top)" : ""));
        System.out.print(AppDriver.dump(AppDriver.top(screen)));
        if (drawsPictures()) {
            View top = AppDriver.top(screen);
            Bitmap picture = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            top.draw(new Canvas(picture));
            File file = new File("target/screen-" + (shots++) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(picture: " + file + ")");
        }
    }

    /** Only LaunchAppPicture draws, in Robolectric's native graphics (x86_64 only). */
    protected boolean drawsPictures() {
        return false;
    }
}
