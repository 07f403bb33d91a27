package com.norvivo.macrodeckclient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvivo.macrodeckclient.client.TCPClient;
import com.norvivo.macrodeckclient.settings.Settings;

public class MainActivity extends AppCompatActivity {
    private Button connectButtonTCP;
    private Button connectButtonUSB;
    private EditText ipAddress;

    /**
     * Sent back together with BUILD in the ready reply; a server reporting a lower version is
     * disconnected.
     */
    private int REQUIRED_API = 9;
    private int BUILD = 25;

    private boolean initialized = false;
    private boolean usb = false;

    public ButtonManager buttonManager;
    public FolderManager folderManager;
    private TCPClient client;
    private Settings settings;
    private Thread clientThread;
    public ProgressDialog waitDialog;

    /**
     * Answers the leave-connection prompt from onBackPressed: yes closes the client and returns to
     * the connect screen, and no keeps the session. Failures while closing are ignored.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        client.close();
                        show();
                    } catch (Exception e) {
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setup runs only on a fresh start; an activity recreated with saved state skips it.
        if(savedInstanceState == null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(settings == null){
                settings = new Settings();
            }
            if(buttonManager == null){
                buttonManager = new ButtonManager(this);
            }
            if(folderManager == null){
                folderManager = new FolderManager();
            }
            show();
            if (client == null) {
                // The first attempt is a silent USB connection, so no dialog appears at launch.
                connect(true, true);
            }
        }
    }

    /**
     * Replaces the current layout with the connect screen and binds its widgets again, so the same
     * call also brings the user back to that screen after a disconnect.
     */
    public void show(){
        setContentView(R.layout.activity_connect);
            ipAddress = findViewById(R.id.ip_address);
            connectButtonTCP = findViewById(R.id.btn_connect_tcp);
            connectButtonUSB = findViewById(R.id.btn_connect_usb);
            ipAddress.setText(settings.getIp(this));
            ipAddress.clearFocus();
            connectButtonTCP.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    connect(false, false);
                    // connect has already stripped any :port suffix from the field, so the saved
                    // address is the bare host.
                    settings.setIp(MainActivity.this, ipAddress.getText().toString());
                }
            });

        connectButtonUSB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // USB mode needs API 21 or later; older devices only get a toast.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    msg(getString(R.string.failed_usb));
                }else{
                    connect(true, false);
                }
            }
        });


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Entry point for incoming messages from any thread. Exceptions thrown by handleMessage are
     * dropped here, so a malformed message is ignored rather than ending the app.
     */
    public void receivedData(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    handleMessage(message);
                }catch(Exception e){}

            }
          });
    }

    private void handleMessage(final String message) {
        // Branches are tried in order with contains(), so the first substring found anywhere wins;
        // only "close" must be the whole message, so that a tileset for a folder named "closet"
        // stays a tileset.
        if (message.contains("orientation:")) {
            // Expects "orientation:<n>" with n being 1 or 0; a missing or non-numeric part throws
            // and is ignored.
            String[] msgSplit = message.split(":");
            try {
                WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                int orientation = windowManager.getDefaultDisplay().getOrientation();
                // Nothing changes when the display rotation already matches: 0 or 180 degrees with
                // request 1, or 90 or 270 with request 0. Otherwise 1 requests portrait and anything
                // else landscape.
                if ((orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) && Integer.parseInt(msgSplit[1]) == 1 || (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) && Integer.parseInt(msgSplit[1]) == 0) {

                } else if (Integer.parseInt(msgSplit[1]) == 1) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } catch (Exception e) {
            }
        } else if (message.contains("vibration:")) {
            String[] msgSplit = message.split(":");
            try {
                // Anything other than "true" (case ignored) turns vibration off.
                buttonManager.setVibration(Boolean.parseBoolean(msgSplit[1]));
                } catch (Exception e) {
                }
        }else if(message.equals("close")){
                    client.close();
                    show();
        }else if (message.contains("grid:")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Format "grid:<columns>:<rows>"; for example "grid:5:3" builds 15 buttons
                    // numbered 0 to 14.
                    String[] msgSplit = message.split(":");
                    int columns = Integer.parseInt(msgSplit[1]);
                    int rows = Integer.parseInt(msgSplit[2]);
                    buttonManager.DrawButtons(columns,rows);
                }
            });

        } else if(message.contains("tileset:")) {
                // Format "tileset:<folder>:<base64 image>". Base64 text has no colons, so the
                // image stays whole in the third part. Decoded sheets are only stored until a
                // folder message applies them.
                String[] msgSplit = message.split(":");
                String folderName = msgSplit[1];
                String image = msgSplit[2];
                try {
                    byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    folderManager.putTileset(folderName, decodedByte);
                }catch(Exception e){
                }
        }else if(message.contains("folder:")){
                    String folderName = message.split(":")[1];

                    try {
                        // An unknown folder gives null, so setIconTileset throws on its first
                        // line; the exception is ignored and the buttons stay as they were.
                        Bitmap tileset = folderManager.getFolderTileset(folderName);

                        buttonManager.setIconTileset(tileset);

                    } catch (Exception e) {
                    }
        }else if (message.contains("connected;")) {
            // This message uses semicolons; for example "connected;12" passes the check against a
            // REQUIRED_API of 9.
            String[] msgSplit = message.split(";");
            int serverVersion = Integer.parseInt(msgSplit[1]);
            if (serverVersion < REQUIRED_API) {
                client.close();
                msg(getResources().getString(R.string.server_outdated));
            } else {
                connectionEstablished();
                client.sendString("ready;" + Build.MODEL + ";" + BUILD + ";" + REQUIRED_API);
            }
        } else if (message.contains("dialog_loading:")) {
            // The text "cancel" closes the dialog, and any other text becomes the dialog's
            // message.
            String text = message.split(":")[1];
            if (text.equals("cancel")) {
                CancelWaitDialog();
            } else {
                WaitDialog("Loading...", text);
            }

        } else if (message.contains("reset:")) {
            // "reset_all" does not reach this branch, because it has no colon after "reset".
            int id = Integer.parseInt(message.split(":")[1]);
            buttonManager.removeImage(id);
            buttonManager.setActive(id, 0);
        } else if (message.contains("background:")) {
            String image = message.split(":")[1];
            try {
                byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                buttonManager.setBackground(decodedByte);
            } catch (Exception e) {
            }

        } else if (message.contains("button_color:")) {
            String[] msgSplit = message.split(":");
            int id = Integer.parseInt(msgSplit[1]);
            // split drops trailing empty strings, so "button_color:3:" gives two parts and changes
            // nothing.
            if (msgSplit.length == 3 && msgSplit[2].length() > 0) {
                String color = msgSplit[2];
                try {
                    buttonManager.setBackgroundColor(id, color);
                } catch (IllegalArgumentException e) {
                }
            }
        } else if (message.contains("image:")) {
            String[] msgSplit = message.split(":");
            int id = Integer.parseInt(msgSplit[1]);
            // By the same split rule, "image:3:" has two parts and removes the image, while
            // "image:3:<base64>" sets it.
            if (msgSplit.length == 3) {
                if (msgSplit[2].length() > 0) {
                    String image = msgSplit[2];
                    try {
                        byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        buttonManager.setImage(id, decodedByte);
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else {
                buttonManager.removeImage(id);
            }
        } else if (message.contains("enabled:")) {
            String[] msgSplit = message.split(":");
            int id = Integer.parseInt(msgSplit[1]);
            if (msgSplit.length == 3 && msgSplit[2].length() > 0) {
                // For example "enabled:4:1" tilts button 4.
                int active = Integer.parseInt(msgSplit[2]);
                try {
                    buttonManager.setActive(id, active);
                } catch (IllegalArgumentException e) {
                }
            }
        } else if(message.contains("reset_all")) {
            buttonManager.resetAll();
        }else if(message.contains("ping")) {
            // Heartbeat: a message containing "ping" that matched none of the branches above is
            // answered with "pong".
            client.sendString("pong");
        }
    }

    /**
     * Each call writes on its own new thread, so two quick sends have no guaranteed order;
     * failures are only printed.
     */
    public void sendMessage(final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    client.sendString(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        thread.start();
    }

    /**
     * Swaps in the deck layout, whose button container DrawButtons fills later.
     */
    public void connectionEstablished() {
            setContentView(R.layout.macro_deck);
    }

    /**
     * Brings the user back to the connect screen and can be called from any thread.
     */
    public void disconnected(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    /**
     * Back never leaves the activity directly; it asks whether to close the connection.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.close_connection)).setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener).show();
    }

    /**
     * Without Wi-Fi the TCP attempt still goes ahead after the warning. The client is created and
     * connected on a new thread, where any failure is ignored. The port is fixed at 50000, and USB
     * mode always targets 127.0.0.1.
     */
    private void connect(final boolean usb, boolean silent){
        this.usb = usb;
        if(!usb){
            if(!checkWifiOnAndConnected()){
                msg(getString(R.string.wifi_off));
            }
        }
        if(!silent)
            WaitDialog(getResources().getString(R.string.connecting), getResources().getString(R.string.please_wait));
        // An entry of the form host:port is cut back to host, since the port is fixed below.
        if(!usb && ipAddress.getText().toString().contains(":")){
            String[] host = ipAddress.getText().toString().split(":");
            ipAddress.setText(host[0]);
        }

        clientThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client = new TCPClient(MainActivity.this);
                    client.connect(!usb ? ipAddress.getText().toString() : "127.0.0.1", 50000);
                } catch (Exception e) {
                }
            }
        });
        clientThread.start();
    }

    /**
     * Posted to the UI thread; when no dialog has been shown yet, waitDialog is null and the
     * resulting exception is ignored.
     */
    public void dismissDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    waitDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows a long toast and can be called from any thread.
     */
    public void msg(final String s)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),s,Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean checkWifiOnAndConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // No Wi-Fi hardware counts as not connected
        return mWifi != null && mWifi.isConnected();
    }

    /**
     * Dismisses any earlier dialog before showing the new one, with both steps run on the UI
     * thread in that order. The dialog is indeterminate and cannot be cancelled by the user, so it
     * stays until "dialog_loading:cancel" or CancelWaitDialog.
     */
    public void WaitDialog(final String title, final String text){
        if(waitDialog != null){
            CancelWaitDialog();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waitDialog = ProgressDialog.show(MainActivity.this, title, text, true, false);
            }
        });
    }

    /**
     * Only dismisses the dialog; waitDialog keeps pointing at the closed dialog.
     */
    public void CancelWaitDialog(){
      dismissDialog();
    }


}
