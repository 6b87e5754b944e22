package com.melmemex.fivetv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of the README's start command, not a test of the default run: starts
 * MainActivity as Android would, feeds the steps of app.steps to the window in front (key names
 * without KEYCODE_, or text=... for the focused field), runs the main looper app.seconds after
 * each and saves a screenshot of the screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class AppRun {

    @Test
    public void run() throws Exception {
        // The device's media framework: Robolectric's MediaPlayer is told how long each stream is.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 10));
        long seconds = Long.getLong("app.seconds", 3);
        // A TV has no touch screen: keys move the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        File dir = new File("target/screens");
        dir.mkdirs();
        int step = 0;
        runFor(seconds);
        shot(new File(dir, String.format("%02d-start.png", step++)));
        for (String action : System.getProperty("app.steps", "").trim().split("\\s+")) {
            if (action.isEmpty())
                continue;
            View window = windowInFront();
            // A window put in front gets the focus on its first field, as on a device.
            if (window.findFocus() == null)
                window.requestFocus(View.FOCUS_DOWN);
            if (action.startsWith("text=")) {
                if (window.findFocus() instanceof EditText)
                    ((EditText) window.findFocus()).append(action.substring(5));
            } else {
                press(window, KeyEvent.keyCodeFromString("KEYCODE_" + action));
            }
            runFor(seconds);
            shot(new File(dir, String.format("%02d-%s.png", step++, action.replaceAll("\\W", "_"))));
        }
    }

    /**
     * The window shown last over the activity's, such as a dialog or the options menu's panel,
     * unless its activity is gone.
     */
    private static View windowInFront() {
        View screen = MainActivity.instance.getWindow().getDecorView(), front = screen;
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            Context owner = root.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity))
                owner = ((ContextWrapper) owner).getBaseContext();
            if (root != screen && !(owner instanceof Activity && ((Activity) owner).isDestroyed()))
                front = root;
        }
        return front;
    }

    /** The key to the window in front; arrows that its views leave alone move the focus, as Android does. */
    private static void press(View window, int code) {
        boolean handled = window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focus = window.findFocus();
        View next = !handled && direction != 0 && focus != null ? focus.focusSearch(direction) : null;
        if (next != null)
            next.requestFocus(direction);
    }

    /** Runs the main looper, and draws a frame of the screen every 50 ms as the display would. */
    private static void runFor(long seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View screen = MainActivity.instance.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The activity's window, and the window in front of it over a dimmed screen. */
    private static void shot(File file) throws Exception {
        View screen = MainActivity.instance.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        screen.draw(canvas);
        View window = windowInFront();
        if (window != screen) {
            canvas.drawColor(0x80000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
