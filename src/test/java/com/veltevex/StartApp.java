/*
 * Builds the launcher against a local StubServer and lets the main looper settle. It then writes
 * the visible view tree to stdout and renders the screen, and any open dialog, to PNG files. The
 * server is stopped even when a step throws.
 */
package com.veltevex;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltevex.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import server.StubServer;

/**
 * Starts the app: the stand-in server with its sample data on this machine, then the launcher
 * (HomeActivity) under Robolectric; prints what the screen shows and saves it as a PNG.
 * Not a test (its name is outside surefire's patterns): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, and its actual URL goes into the
        // veltevex.server property before the activity is built, so it is in place from the app's
        // first start.
        StubServer server = new StubServer(new File("stubs/server/data"), 0);
        server.start();
        System.setProperty("veltevex.server", server.url());
        try {
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
            // Runs the tasks queued on the main looper during setup, so the dump and screenshot
            // show their effects.
            ShadowLooper.idleMainLooper();
            View screen = activity.getWindow().getDecorView();
            System.out.println("screen:");
            dump(screen, "  ");
            // Only the most recent dialog is inspected; it is saved to a fixed path, while the
            // screen's path can be overridden with the screenshot property.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:");
                dump(dialog.getWindow().getDecorView(), "  ");
                save(dialog.getWindow().getDecorView(), new File("target/start-dialog.png"));
            }
            save(screen, new File(System.getProperty("screenshot", "target/start.png")));
        } finally {
            server.stop();
        }
    }

    private static void save(View view, File file) throws IOException {
        // Each side is at least 1 because createBitmap rejects zero sizes, so a view that was
        // never laid out yields a 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + view.getWidth() + "x" + view.getHeight() + " -> " + file.getAbsolutePath());
    }

    private static void dump(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views print their text in quotes and add a hint only when one is set, e.g. EditText
        // "" hint="Email"; other views print just their class name.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " hint=\"" + ((TextView) view).getHint() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text + hint);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
