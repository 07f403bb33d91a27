/*
 * Drives MainActivity under Robolectric against a TestServer on loopback port 50000, checking the
 * connect screen, both connect buttons, the version handshake, message framing, each way a
 * connection ends, and how Settings stores its values. Each test gets a fresh listening server
 * before the activity is built, because TestServer.launch expects a connection from the new
 * activity and fails after five seconds without one. Server messages go through TestServer.send,
 * which returns only after the app's acknowledgement and an idle main looper, so an assertion
 * right after a send sees its effect.
 */
package com.norvivo.macrodeckclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.norvivo.macrodeckclient.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, connecting, the handshake, framing, disconnecting and the preferences. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private TestServer server;

    @Before
    public void listen() throws Exception {
        server = new TestServer();
    }

    @After
    public void stop() throws Exception {
        // Closing the listener frees port 50000 for the next test's TestServer.
        server.close();
    }

    private static String text(MainActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsConnectScreenWithSavedAddressAndTriesUsbSilently() throws Exception {
        // Saved before the activity exists, so the connect screen must read it at start.
        new Settings().setIp(RuntimeEnvironment.getApplication(), "deck.local");
        MainActivity app = server.launch();
        assertEquals("deck.local", text(app, R.id.ip_address));
        assertEquals("Wi-Fi", text(app, R.id.btn_connect_tcp));
        assertEquals("USB", text(app, R.id.btn_connect_usb));
        // No dialog at all, so the USB attempt made at launch stays silent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wifiConnectsToTypedAddressWithoutPortAndSavesIt() throws Exception {
        MainActivity app = server.launch();
        ((TextView) app.findViewById(R.id.ip_address)).setText("localhost:4444");
        app.findViewById(R.id.btn_connect_tcp).performClick();
        // The connecting dialog is already up before the server takes the connection.
        assertEquals(app.getString(R.string.connecting), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(app.getString(R.string.wifi_off), ShadowToast.getTextOfLatestToast());
        // Succeeds only if the app reached port 50000, so the typed ":4444" is dropped rather than
        // used.
        server.accept();
        assertEquals("localhost", text(app, R.id.ip_address));
        // A second activity built from scratch still shows the address, so it was saved, not just
        // left in the field.
        assertEquals("localhost", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.ip_address));
    }

    @Test
    public void usbConnectsToLoopback() throws Exception {
        MainActivity app = server.launch();
        app.findViewById(R.id.btn_connect_usb).performClick();
        // Only a connection to the loopback listener can be accepted here, within five seconds.
        server.accept();
    }

    @Test
    public void handshakeShowsDeckAndRepliesReady() throws Exception {
        MainActivity app = server.launchDeck();
        assertNotNull(app.findViewById(R.id.button_container));
        // The deck view exists before this reply is read, and the reply carries Build.MODEL.
        assertEquals("ready;" + Build.MODEL + ";25;9", server.next());
    }

    @Test
    public void outdatedServerIsClosedAndTold() throws Exception {
        MainActivity app = server.launch();
        // Handshake version 8 is below the 9 that launchDeck sends, so it counts as outdated.
        server.send("connected;8");
        // CLOSED is queued only when the app's stream ends, so the app itself dropped the socket.
        assertEquals(TestServer.CLOSED, server.next());
        assertEquals(app.getString(R.string.server_outdated), ShadowToast.getTextOfLatestToast());
        assertNotNull(app.findViewById(R.id.ip_address));
    }

    @Test
    public void chunksAreJoinedUntilEndAndPingIsAnswered() throws Exception {
        server.launch();
        // The three chunks arrive 100 ms apart and form "ping<end>" only together, so the app must
        // buffer across reads and still find an "<end>" that is split between chunks.
        server.sendChunks("pi", "ng<e", "nd>");
        assertEquals("pong", server.next());
        // A message of a million characters checks that long messages reach the dialog whole; only
        // the lengths are compared.
        String text = "x".repeat(1000000);
        server.send("dialog_loading:" + text);
        assertEquals(text.length(), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().length());
    }

    @Test
    public void closeFromServerReturnsToConnectScreen() throws Exception {
        MainActivity app = server.launchDeck();
        server.send("close");
        assertNotNull(app.findViewById(R.id.ip_address));
        // The handshake reply is still first in the queue, so it is read before CLOSED.
        assertEquals("ready;" + Build.MODEL + ";25;9", server.next());
        assertEquals(TestServer.CLOSED, server.next());
    }

    @Test
    public void backAndYesCloseTheConnection() throws Exception {
        MainActivity app = server.launchDeck();
        app.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.close_connection), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.findViewById(R.id.ip_address));
        // Discards the handshake reply so that the next line read is the close.
        server.next();
        assertEquals(TestServer.CLOSED, server.next());
    }

    @Test
    public void serverGoingAwayReturnsToConnectScreen() throws Exception {
        MainActivity app = server.launchDeck();
        // The app notices the lost socket on its own thread and posts the screen change, so the
        // loop below waits for it.
        server.close();
        // Up to 500 rounds of 10 ms, about five seconds, idling the looper each round to run what
        // the app has posted.
        for (int i = 0; i < 500 && app.findViewById(R.id.ip_address) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(app.findViewById(R.id.ip_address));
    }

    @Test
    public void preferencesAreKeptInPrivateSettingsAndPort4444ReadsDefault() {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = new Settings();
        // 50000 is read back when nothing is stored.
        assertEquals(50000, settings.getPort(context));
        settings.setPort(context, 4444);
        // A stored 4444 still reads as 50000.
        assertEquals(50000, settings.getPort(context));
        settings.setPort(context, 50001);
        settings.setAutoConnect(context, true);
        settings.setVibration(context, true);
        // The values live in the private "settings" preferences under the keys "port",
        // "auto_connect" and "vibration".
        SharedPreferences stored = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals(50001, stored.getInt("port", 0));
        assertTrue(stored.getBoolean("auto_connect", false));
        assertTrue(stored.getBoolean("vibration", false));
        assertEquals(50001, settings.getPort(context));
    }
}
