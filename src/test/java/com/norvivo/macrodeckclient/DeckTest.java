/*
 * Exercises the deck screen: every test starts with the handshake done, its "ready" reply
 * discarded and a 3 by 2 grid sent, then sends server messages and checks the views of
 * app.buttonManager.macroButtons, looked up by button id. Native graphics mode gives bitmaps real
 * pixels, so the helpers build PNGs of known colours and read centre pixels back to see what a
 * button or the background draws. Each send waits for the app's acknowledgement and idles the main
 * looper, so the assertion after it sees the message handled.
 */
package com.norvivo.macrodeckclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

/** The deck: its grid, presses, button looks, background, folders, orientation and dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeckTest {
    /**
     * One colour per tile, in tile order; png indexes it by tile number, so six tiles (3 by 2) is
     * the most it can colour.
     */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    private TestServer server;
    private MainActivity app;
    private Map<Integer, ? extends View> buttons;

    @Before
    public void connect() throws Exception {
        server = new TestServer();
        app = server.launchDeck();
        // Drops the handshake reply so that later next() calls see only what the tests cause.
        server.next();
        // Three columns and two rows, ids 0 to 5.
        server.send("grid:3:2");
        buttons = app.buttonManager.macroButtons;
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** A PNG of columns x rows tiles, each size pixels square, coloured from COLOURS in order. */
    private static String png(int columns, int rows, int size) {
        Bitmap bitmap = Bitmap.createBitmap(columns * size, rows * size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < columns * rows; i++) {
            // Saving and restoring around each clip keeps every drawColor inside its own tile.
            canvas.save();
            // Tile i sits at column i % columns and row i / columns; with 3 columns and size 10,
            // tile 4 fills (10,10) to (20,20).
            canvas.clipRect((i % columns) * size, (i / columns) * size, (i % columns + 1) * size, (i / columns + 1) * size);
            canvas.drawColor(COLOURS[i]);
            canvas.restore();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP gives the base64 text without line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The image shown on button id, or null. */
    private Bitmap image(int id) {
        // The picture is the background of the button's child view R.id.image; no background means
        // no image.
        BitmapDrawable image = (BitmapDrawable) buttons.get(id).findViewById(R.id.image).getBackground();
        return image == null ? null : image.getBitmap();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Draws any drawable into a 20 by 20 bitmap and reads pixel (10,10), so colour and shape
     * drawables compare alike.
     */
    private static int colour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 20, 20);
        drawable.draw(new Canvas(bitmap));
        return centre(bitmap);
    }

    private static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at (1,1) inside the button, with equal down and event times.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void gridHasSquareButtonsThatFitCountedRowByRow() {
        TableLayout container = app.findViewById(R.id.button_container);
        assertEquals(2, container.getChildCount());
        assertEquals(3, ((TableRow) container.getChildAt(0)).getChildCount());
        // Ids count row by row: id 4 is row 1, column 1, since 1 * 3 + 1 = 4.
        assertSame(((TableRow) container.getChildAt(1)).getChildAt(1), buttons.get(4));
        ViewGroup.LayoutParams size = buttons.get(4).getLayoutParams();
        assertEquals(size.width, size.height);
        // Square buttons that fit: three widths within the container's width, two heights within
        // its height.
        assertTrue(size.width > 0 && 3 * size.width <= container.getWidth() && 2 * size.height <= container.getHeight());
        // Drawing the grid again after connectionEstablished, called directly, must still give the
        // buttons a positive size.
        app.connectionEstablished();
        app.buttonManager.DrawButtons(3, 2);
        assertTrue(buttons.get(4).getLayoutParams().width > 0);
    }

    @Test
    public void badGridNumberDropsOnlyThatMessage() throws Exception {
        TableLayout container = app.findViewById(R.id.button_container);
        server.send("grid:x:1");
        // "x" is not a number, so the 2-row grid stays.
        assertEquals(2, container.getChildCount());
        server.send("grid:2:1");
        // The next valid message still takes effect, so only the bad one was dropped.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void touchSendsIdShrinksVibratesAfterVibrationTrueAndReleaseRestores() throws Exception {
        View button = buttons.get(4);
        int height = button.getLayoutParams().height;
        Vibrator vibrator = (Vibrator) app.getSystemService(MainActivity.VIBRATOR_SERVICE);
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("_b:4", server.next());
        // A press shrinks the button by 30 pixels and the release gives the height back.
        assertEquals(height - 30, button.getLayoutParams().height);
        // Without a "vibration" message a press does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(height, button.getLayoutParams().height);
        server.send("vibration:true");
        touch(button, MotionEvent.ACTION_DOWN);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void holdRepeatsPressUntilRelease() throws Exception {
        View button = buttons.get(1);
        touch(button, MotionEvent.ACTION_DOWN);
        // The repeats are run by advancing the looper's clock and real time alike, as Phone.press
        // does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(700);
        touch(button, MotionEvent.ACTION_UP);
        // At least four presses, the first from the touch itself, arrive before the release is
        // seen.
        for (int i = 0; i < 4; i++) {
            assertEquals("_b:1", server.next());
        }
        Thread.sleep(300);
        // Drains presses still in flight when the release came.
        while (server.next(0) != null) {
        }
        Thread.sleep(500);
        // Half a second more with nothing sent shows that the release stopped the repeating.
        assertNull(server.next(0));
    }

    @Test
    public void imagesColoursStatesAndResetsChangeTheButtons() throws Exception {
        server.send("image:1:" + png(1, 1, 40));
        Bitmap shown = image(1);
        assertEquals(Color.RED, centre(shown));
        // Red at the centre but fully transparent at the top-left corner.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        // Both "image:1" without data and "image:2:" with empty data remove a shown image.
        server.send("image:1");
        assertNull(image(1));
        server.send("image:2:" + png(1, 1, 40));
        server.send("image:2:");
        assertNull(image(2));

        int gray = colour(buttons.get(3).getBackground());
        // An empty colour leaves the button its default background colour.
        server.send("button_color:3:");
        assertEquals(gray, colour(buttons.get(3).getBackground()));
        server.send("button_color:3:#0000ff");
        assertEquals(Color.BLUE, colour(buttons.get(3).getBackground()));

        server.send("enabled:5:1");
        // State 1 turns the button by 10 degrees and state 0 turns it back.
        assertEquals(10f, buttons.get(5).getRotation(), 0f);
        server.send("enabled:5:0");
        assertEquals(0f, buttons.get(5).getRotation(), 0f);

        server.send("image:5:" + png(1, 1, 40));
        server.send("enabled:5:1");
        // A reset of one button clears both its image and its state.
        server.send("reset:5");
        assertNull(image(5));
        assertEquals(0f, buttons.get(5).getRotation(), 0f);

        server.send("image:0:" + png(1, 1, 40));
        server.send("image:4:" + png(1, 1, 40));
        // reset_all clears every button's image.
        server.send("reset_all");
        assertNull(image(0));
        assertNull(image(4));
    }

    @Test
    public void backgroundShowsTheImage() throws Exception {
        // A single red tile of 8 pixels is enough to check the centre colour.
        server.send("background:" + png(1, 1, 8));
        assertEquals(Color.RED, centre(((BitmapDrawable) app.findViewById(R.id.layout).getBackground()).getBitmap()));
    }

    @Test
    public void folderCutsItsTilesetIntoOneTileAButtonAndUnknownOneChangesNothing() throws Exception {
        // The "closet" tileset holds six tiles of 10 pixels in the grid's own 3 by 2 layout.
        server.send("tileset:closet:" + png(3, 2, 10));
        server.send("folder:music");
        // "music" has no tileset, so button 0 keeps no image.
        assertNull(image(0));
        server.send("folder:closet");
        for (int i = 0; i < 6; i++) {
            // Button i shows tile i, counted row by row like the button ids.
            assertEquals(COLOURS[i], centre(image(i)));
        }
    }

    @Test
    public void orientationIsRequestedUnlessTheScreenAlreadyIsSo() throws Exception {
        // The first message asks for the orientation the screen already has, so nothing is
        // requested; the second asks for landscape.
        server.send("orientation:1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
        server.send("orientation:0");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
    }

    @Test
    public void loadingDialogShowsTextUntilCancelled() throws Exception {
        server.send("dialog_loading:Syncing");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Syncing", shadowOf(dialog).getMessage());
        // The text "cancel" closes the dialog instead of showing that word.
        server.send("dialog_loading:cancel");
        assertFalse(dialog.isShowing());
    }
}
