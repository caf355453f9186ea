package com.solrivex.cast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import updateserver.UpdateServer;

/**
 * The app's start here. Robolectric is its host: the launcher's intent starts MainActivity through
 * the activity lifecycle, with the update-server stand-in serving target/update-site, and the
 * window is saved as target/start-window.png.
 *
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path site = Paths.get("target", "update-site");
        Path versionFile = site.resolve("cast/app-version.json");
        if (!Files.exists(versionFile)) {
            // The server's answer for the installed build; edit it (or add cast/app.apk) to try updates.
            Files.createDirectories(versionFile.getParent());
            Files.write(versionFile, ("{\"versionCode\":8,\"versionName\":\"3.5\","
                    + "\"apkUrl\":\"https://updates.example/cast/app.apk\",\"changelog\":\"\"}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (UpdateServer server = new UpdateServer(site, Paths.get(System.getProperty("stub.keystore")),
                System.getProperty("stub.password").toCharArray(), 443)) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLeanbackLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // Let the silent update check reach the server and come back.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }

            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            Path png = Paths.get("target", "start-window.png");
            try (OutputStream out = Files.newOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launch.getComponent().getClassName() + " (" + window.getWidth() + "x"
                    + window.getHeight() + "), window saved as " + png.toAbsolutePath());
        }
    }
}
