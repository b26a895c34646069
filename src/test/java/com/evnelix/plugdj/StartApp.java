package com.evnelix.plugdj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.evnelix.plugdj.ui.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README start command (not part of the test run): brings up stubs/server in-process, runs
 * the launcher activity in Robolectric against it until the screen it reaches settles, saves that
 * screen as a PNG (setting start.png, default
 * BUILD_DIR/start-screen.png, BUILD_DIR being -Dbuild.dir or target) and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.fresh();
        System.out.println("backend: " + System.getProperty("backend.url"));
        host.launch();
        host.until("the first screen after the start", () -> !(host.current() instanceof InitActivity));
        // Let the screen's own requests and animations finish.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            host.step();
            Thread.sleep(20);
        }
        Activity screen = host.current();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png",
                System.getProperty("build.dir", "target") + "/start-screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.getClass().getName());
        System.out.println("png: " + png);
        for (String text : host.texts()) System.out.println("text: " + text);
    }
}
