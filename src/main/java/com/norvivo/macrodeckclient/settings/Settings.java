/*
 * Reads and writes connection and feedback settings (server port, server address, auto-connect
 * flag, vibration flag) in the private SharedPreferences file "settings". Each getter supplies its
 * own default when nothing is stored. Each setter stores one key, and the matching getter reads
 * that same key back. Every call opens the preferences through the given Context, so no state is
 * held between calls.
 */
package com.norvivo.macrodeckclient.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    public int getPort(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // With no stored port this yields 50000, the same value the check below substitutes.
        int port = preferences.getInt("port", 50000);
        // A stored port of 4444 is replaced by the default port
        if (port == 4444) {
            return 50000;
        } else {
            // Any other stored value, including out-of-range numbers, is returned unchanged.
            return port;
        }
    }

    public String getIp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Null means no address was ever saved, so callers must check before connecting.
        return preferences.getString("ip_address", null);
    }

    public boolean getAutoConnect(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Auto-connect stays off until it is explicitly enabled.
        return preferences.getBoolean("auto_connect", false);
    }

    public boolean getVibration(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return preferences.getBoolean("vibration", false);
    }

    public void setPort(Context context, int port) {
        SharedPreferences prefs =  context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Storing 4444 is allowed, but getPort will then report 50000.
        prefsEditor.putInt("port", port);
        // commit writes to disk before returning; its success result is not checked.
        prefsEditor.commit();
    }

    public void setIp(Context context, String ip) {
        SharedPreferences prefs =  context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("ip_address", ip);
        prefsEditor.commit();
    }

    public void setAutoConnect(Context context, boolean autoConnect) {
        SharedPreferences prefs =  context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("auto_connect", autoConnect);
        prefsEditor.commit();
    }

    public void setVibration(Context context, boolean value) {
        SharedPreferences prefs =  context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("vibration", value);
        prefsEditor.commit();
    }

}
