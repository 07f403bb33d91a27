/*
 * Runs the app interactively: a daemon thread feeds lines from standard input into a queue, and
 * the test thread, which owns the main looper, polls it without blocking. Each action acts on
 * MainActivity as a user would, then time passes in small slices for real and on the looper's
 * clock together, so the app's socket threads and its posted UI work both move on. After every
 * slice report prints only what appeared since the last one, using toasts, dialogs and orientation
 * as remembered state. End of input stops the loop after one last STEP.
 */
package com.norvivo.macrodeckclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * The app's start: runs MainActivity under Robolectric, the phone's part only, and takes a user's
 * actions from standard input, one a line (see README). It prints what a phone shows beside its
 * screen: toasts, dialogs, changes of the requested orientation and vibrations.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /**
     * Milliseconds passed after every action, and the length of a plain touch.
     */
    private static final int STEP = 5;
    /**
     * No input line can equal this: trim strips the leading "\0", which lies below a space, so
     * only the reader thread produces it.
     */
    private static final String END = "\0end";

    private MainActivity app;
    /**
     * Toasts and dialogs already printed, and the orientation last reported.
     */
    private int toasts, dialogs, orientation;

    public static void main(String[] args) {
        // Exit code 0 only when the run finished without an exception.
        System.exit(new JUnitCore().run(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        // Reading blocks, so it runs apart from the looper, which must keep idling meanwhile.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    actions.add(line.trim());
                }
            } catch (Exception e) {
            }
            // Added after end of input or a read error alike, so the loop below always ends.
            actions.add(END);
        });
        // A daemon thread does not keep the JVM alive while blocked on input.
        reader.setDaemon(true);
        reader.start();

        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        orientation = app.getRequestedOrientation();
        for (String action; !END.equals(action = actions.poll()); ) {
            if (action == null) {
                // No input yet: let one millisecond pass so the app keeps running.
                pass(1);
            } else if (!action.isEmpty()) {
                // Splits into the action word and the rest of the line, so the text given to
                // "type" keeps its spaces.
                act(action.split(" ", 2));
            }
        }
        pass(STEP);
    }

    private void act(String[] words) throws Exception {
        switch (words[0]) {
            case "type":
                // "type" on its own clears the field.
                app.<android.widget.EditText>findViewById(R.id.ip_address).setText(words.length > 1 ? words[1] : "");
                break;
            case "wifi":
                app.findViewById(R.id.btn_connect_tcp).performClick();
                break;
            case "usb":
                app.findViewById(R.id.btn_connect_usb).performClick();
                break;
            case "touch":
                press(Integer.parseInt(words[1]), STEP);
                break;
            case "hold":
                // "hold" takes an id and milliseconds, e.g. "hold 1 2000" holds button 1 for two
                // seconds; a missing or non-numeric argument throws and ends the run as failed.
                String[] args = words[1].split(" ");
                press(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                break;
            case "back":
                app.onBackPressed();
                break;
            case "yes":
            case "no":
                ShadowAlertDialog.getLatestAlertDialog()
                        .getButton(words[0].equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                        .performClick();
                break;
            case "wait":
                pass(Integer.parseInt(words[1]));
                break;
            case "shot":
                // Draws the whole window into a bitmap of its size and writes it as PNG to the
                // given path.
                View screen = app.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("shot: " + words[1]);
                break;
            default:
                System.out.println("unknown action: " + words[0]);
        }
        // Gives every action time to take effect and to be reported.
        pass(STEP);
    }

    /** Touches macro button id, holds it for ms on the looper's clock and for real, releases it. */
    private void press(int id, int ms) throws Exception {
        View button = app.buttonManager.macroButtons.get(id);
        if (button == null) {
            // An unknown id is reported and skipped, not thrown.
            System.out.println("no button " + id);
            return;
        }
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pass(ms);
        // Reuses the down time so that both events belong to one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Lets ms pass for real and on the main looper's clock together, running the app's tasks as
     * they come, as a phone's main thread would, and reporting what the phone shows meanwhile.
     */
    private void pass(int ms) {
        long start = System.nanoTime();
        for (long passed = 0; passed < ms; ) {
            // Real milliseconds since start, capped at ms; the looper is moved on only by the
            // difference, so its clock never runs ahead of real time and ends exactly ms later.
            // With ms 5, two real milliseconds in the first round and five in the next idle the
            // looper 2 and then 3.
            long now = Math.min(ms, (System.nanoTime() - start) / 1_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed));
            passed = now;
            report();
            // A tenth of a millisecond's pause so the loop does not spin.
            LockSupport.parkNanos(100_000);
        }
    }

    private void report() {
        // Counting shown toasts prints each new toast once.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> opened = ShadowDialog.getShownDialogs();
        // Walks only the dialogs shown since the last report; each is read through
        // ShadowAlertDialog, and a dialog without a title prints just its message.
        for (; dialogs < opened.size(); dialogs++) {
            ShadowAlertDialog dialog = Shadow.extract(opened.get(dialogs));
            CharSequence title = dialog.getTitle();
            System.out.println("dialog: " + (title == null ? "" : title + ": ") + dialog.getMessage());
        }
        if (app.getRequestedOrientation() != orientation) {
            orientation = app.getRequestedOrientation();
            // Any request other than portrait is printed as landscape.
            System.out.println("orientation requested: " + (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
        }
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(MainActivity.VIBRATOR_SERVICE));
        if (vibrator.isVibrating()) {
            System.out.println("vibration: " + vibrator.getMilliseconds() + " ms");
            // Reset after printing so the same vibration is reported once.
            ShadowVibrator.reset();
        }
    }
}
