/*
 * Stores decoded tileset bitmaps by folder name until a folder message applies them; a repeated
 * name replaces the old bitmap, and an unknown name yields null.
 */
package com.norvivo.macrodeckclient;

import android.graphics.Bitmap;

import java.util.HashMap;

public class FolderManager {

    private HashMap<String, Bitmap> tilesets = new HashMap<String, Bitmap>();

    public FolderManager(){}

    public HashMap<String, Bitmap> getTilesets() {
        return tilesets;
    }

    public Bitmap getFolderTileset(String name) {
        return tilesets.get(name);
    }

    public void putTileset(String name, Bitmap image) {
        tilesets.put(name, image);
    }

}
