// The run command's entry point (see README): starts the app as a phone would, under Robolectric,
// against the replacement server, and shows the screen it reaches. Not app code.
package com.taldemex.usims.host;

import android.app.Activity;

import com.taldemex.usims.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp") // a common phone's screen
public class RunApp {
    static {
        try {
            AppHost.startServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void run() throws Exception {
        AppHost.startProviders();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity next;
        while ((next = AppHost.launchNext(Long.getLong("usims.wait", 15000))) != null) {
            screen = next;
        }
        AppHost.runUntil(() -> false, 3000);
        File png = new File("target/usims-screen.png").getAbsoluteFile();
        AppHost.screenshot(screen, png);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Screenshot: " + png);
        System.out.println("Visible texts: " + AppHost.visibleTexts(screen));
    }
}
