/*
 * Builds and drives a grid of square macro buttons inside the activity's button container, keyed 0
 * to n-1 in row-major order. DrawButtons must run first: it sizes the cells from the container,
 * rebuilds the map and attaches touch listeners. The per-button methods then look buttons up by
 * that key and do nothing for unknown keys. A touch sends "_b:<id>" through
 * MainActivity.sendMessage, and a long press starts a background loop that repeats the send until
 * the finger lifts. The vibration setting, the last press time and the loop flag are shared by all
 * buttons.
 */
package com.norvivo.macrodeckclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.HashMap;
import java.util.Map;

public class ButtonManager {

    /**
     * Maps each button's index to its cell; DrawButtons fills keys from 0 upward, row by row, so
     * with 5 columns key 7 is row 1, column 2. resetAll and setIconTileset depend on the keys
     * running without gaps from 0.
     */
    HashMap<Integer, RelativeLayout> macroButtons = new HashMap<Integer, RelativeLayout>();
    boolean vibration = false;
    MainActivity main;
    Vibrator vibrator;
    /**
     * Side of each square cell in pixels, set by DrawButtons and reused by setImage to scale icons
     * to the cell.
     */
    int buttonSize = 100;
    int buttonSpacing = 5;
    /**
     * Grid dimensions from the last accepted DrawButtons call; setIconTileset uses columns to
     * slice the tileset.
     */
    int columns = 5;
    int rows = 3;

    /**
     * Time of the last press that was actually sent; a press less than millisDelay ms after it
     * sends nothing but still shrinks the button and vibrates.
     */
    long lastPress = 0;
    long millisDelay = 10;

    public ButtonManager(MainActivity main){
        this.main = main;
        vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setVibration(boolean state){
        vibration = state;
    }

    /**
     * Rebuilds the grid from scratch by clearing the container and the map, then adding rows rows
     * of columns cells. Each cell is a gray RelativeLayout holding an ImageView with id image,
     * which setImage and removeImage find later. A count below 1 leaves the old grid untouched.
     */
    public void DrawButtons(int columns, int rows){
        if (columns < 1 || rows < 1) {
            return;
        }

        // The default side is 100 dp and the spacing is 2 dp, both converted to pixels.
        final float scale = main.getResources().getDisplayMetrics().density;
        buttonSize =  Math.round(100 * scale);
        buttonSpacing = dpToPx(2);

        this.columns = columns;
        this.rows = rows;

        TableLayout container = main.findViewById(R.id.button_container);
        container.removeAllViews();
        macroButtons.clear();


        // Side that fits the container height. Example: height 900 px, 3 rows and spacing 6 px at
        // 3x density give 900/3 = 300, then (6*3)/3 - 1 = 5, so 300 - 5 - 30 = 265 px; every
        // division is integer.
        int buttonSizeVert = Math.round((container.getHeight() / rows - ((buttonSpacing*rows) / rows - 1)) - dpToPx(10));
        int buttonSizeHor = Math.round((container.getWidth() / columns - ((buttonSpacing*columns) / columns - 1)) - dpToPx(10));

        // The smaller of the two sides is used so that square cells fit in both directions.
        if(buttonSizeHor < buttonSizeVert){
            buttonSize = buttonSizeHor;
        }else{
            buttonSize = buttonSizeVert;
        }

        // An unmeasured container (zero width or height) gets the default size of 100 dp; a
        // measured one with too little room stops here.
        if (container.getWidth() == 0 || container.getHeight() == 0) {
            buttonSize = Math.round(100 * scale);
        } else if (buttonSize < 1) {
            return;
        }

        int macroButtonNumber = 0;
        for (int ir = 0; ir < rows; ir++) {
            TableRow addedTableRow = new TableRow(main);
            container.addView(addedTableRow);
            TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows carry the vertical spacing and cells the horizontal, so neighbouring cells are
            // 2 * buttonSpacing apart both ways.
            tableRowParams.setMargins(0, buttonSpacing, 0, buttonSpacing);
            addedTableRow.setLayoutParams(tableRowParams);
            addedTableRow.setGravity(Gravity.CENTER);

            for (int ic = 0; ic < columns; ic++) {

                RelativeLayout addedButton = new RelativeLayout(main);
                addedButton.setBackgroundDrawable(main.getResources().getDrawable(R.drawable.button_gray));

                addedTableRow.addView(addedButton);
                macroButtons.put(macroButtonNumber, addedButton);
                macroButtonNumber++;

                TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                params.width = buttonSize;
                params.height = buttonSize;
                params.setMargins(buttonSpacing, 0, buttonSpacing, 0);

                addedButton.setLayoutParams(params);

                ImageView imageView = new ImageView(main);
                // Every cell's ImageView shares this id; findViewById on a cell searches only
                // inside that cell, so each lookup finds its own image.
                imageView.setId(R.id.image);
                addedButton.addView(imageView);

                ViewGroup.LayoutParams paramsImageView = imageView.getLayoutParams();
                paramsImageView.height = params.height;
                paramsImageView.width = params.width;
                imageView.setLayoutParams(paramsImageView);
            }
        }
        // Listeners are attached only after every cell exists, because setListeners walks the map.
        setListeners();
    }

    /**
     * Cuts a tileset into square tiles of width/columns pixels, read left to right and top to
     * bottom, and gives tile i to button i after clearing its tilt. Example: a 500 px wide sheet
     * on a 5-column grid gives 100 px tiles, and button 7 gets the tile at (200, 100). A sheet
     * with fewer tile rows than the grid makes Bitmap.createBitmap throw IllegalArgumentException
     * partway through, after the earlier buttons have been updated.
     */
    public void setIconTileset(Bitmap icons){
        int iconWidth = icons.getWidth() / columns;
        int iconHeight = iconWidth;

        int x = 0;
        int y = 0;

        for(int i = 0; i < macroButtons.size(); i++) {

            // Reset to inactive state
            setActive(i, 0);
            Bitmap icon = Bitmap.createBitmap(icons, x * iconWidth, y * iconHeight, iconWidth, iconHeight);
            setImage(i, icon);

            x++;
            if(x == columns){
                x = 0;
                y++;
            }

        }

    }

    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = main.getResources().getDisplayMetrics();
        // The factor keeps its fraction: 480 dpi gives 3, 240 dpi gives 1.5.
        return Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Tints the existing background of one button. Color.parseColor accepts forms such as #RRGGBB
     * and known colour names and throws IllegalArgumentException otherwise; the button_color
     * handler catches that.
     */
    public void setBackgroundColor(int button, String color){
        if(macroButtons.containsKey(button)) {
            RelativeLayout view = macroButtons.get(button);
            Drawable background = view.getBackground();
            background = DrawableCompat.wrap(background);
            DrawableCompat.setTint(background, Color.parseColor(color));
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * Sets the background of the whole deck (the view with id layout), not of a single button.
     */
    public void setBackground(Bitmap background){
        View layout = main.findViewById(R.id.layout);
        Drawable backgroundDrawable = new BitmapDrawable(main.getResources(), background);
        ViewCompat.setBackground(layout, backgroundDrawable);

    }

    /**
     * Reverse lookup by a linear scan of the map, which turns a touched cell back into its index.
     */
    private int getId(RelativeLayout macroButton) {
        for (Map.Entry<Integer, RelativeLayout> entry : macroButtons.entrySet()) {
            if (entry.getValue().equals(macroButton)) {
                return entry.getKey();
            }
        }
        return 1;
    }

    /**
     * Both listeners return false, so the touch listener does not consume the event and long-click
     * detection still runs.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setListeners() {
        for (RelativeLayout macroButton : macroButtons.values()) {
            macroButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    // A long press repeats the send through loopButton; the ACTION_UP branch below
                    // ends it.
                    loopButton(getId(macroButton));
                    return false;
                }
            });

            macroButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Lifting the finger undoes the 30 px shrink applied on press and stops any
                    // repeat loop.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        stopLoopButton();
                        ViewGroup.LayoutParams params = macroButton.getLayoutParams();
                        params.height += 30;
                        macroButton.setLayoutParams(params);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ViewGroup.LayoutParams params = macroButton.getLayoutParams();
                        params.height -= 30;
                        macroButton.setLayoutParams(params);

                        long time = System.currentTimeMillis();

                        // With millisDelay at 10, a second press 4 ms after the last sent one
                        // sends nothing; lastPress moves only when a message goes out.
                        if(time - lastPress >= millisDelay){
                            lastPress = time;
                            main.sendMessage("_b:" + getId(macroButton));
                        }

                        if (vibration) {
                            vibrator.vibrate(50);
                        }
                    }
                    return false;
                }
            });

        }


    }



    /**
     * Shared by every loop thread and volatile, so the UI thread's write in stopLoopButton is seen
     * by the loop; clearing it ends all running loops at once.
     */
    volatile boolean loopButtonState;
    Thread loopButtonThread;
    /**
     * Each call starts a new thread that sends "_b:<id>" about every 200 ms, vibrating when
     * enabled, until the flag is cleared. Any exception while sending or sleeping clears the flag
     * and so ends the loop.
     */
    public void loopButton(final int id) {
        loopButtonState = true;

        loopButtonThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(loopButtonState) {
                    try {
                        main.sendMessage("_b:" + id);
                        if (vibration) {
                            vibrator.vibrate(50);
                        }
                        Thread.sleep(200);
                    } catch (Exception e) {
                        stopLoopButton();
                    }
                }
            }
        });
        loopButtonThread.start();
    }

    public void stopLoopButton() {
        loopButtonState = false;
    }

    /**
     * Scales the image to a buttonSize square without filtering, then paints it through a clamped
     * BitmapShader into a fresh bitmap as a rounded rectangle with 20 dp corners, so nothing is
     * drawn outside the curve.
     */
    public void setImage(int button, Bitmap image) {
        if (macroButtons.containsKey(button)) {
            RelativeLayout macroButton = macroButtons.get(button);
            ImageView imageView = macroButton.findViewById(R.id.image);

            BitmapDrawable background = new BitmapDrawable(main.getResources(), image);
            Bitmap bitmap = background.getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, buttonSize, buttonSize, false);
            Bitmap imageRounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(imageRounded);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), dpToPx(20), dpToPx(20), paint);
            Drawable d = new BitmapDrawable(main.getResources(), imageRounded);

            // The icon is set as the ImageView's background, which is why removeImage clears it by
            // setting that background to null.
            imageView.setBackgroundDrawable(d);
        }
    }

    public void removeImage(int button) {
        if (macroButtons.containsKey(button)) {
            RelativeLayout macroButton = macroButtons.get(button);
            ImageView imageView = macroButton.findViewById(R.id.image);
            imageView.setBackgroundDrawable(null);
        }
    }

    /**
     * Only 0 (upright) and 1 (tilted 10 degrees) change anything; any other state leaves the
     * rotation as it was.
     */
    public void setActive(int button, int state) {
        if (macroButtons.containsKey(button)) {
            RelativeLayout macroButton = macroButtons.get(button);
            if (state == 0) {
                macroButton.setRotation(0);
            } else if (state == 1) {
                macroButton.setRotation(10);
            }
        }
    }

    /**
     * Clears the icons only; tints and tilt stay as they are.
     */
    public void resetAll() {
        for (int i = 0; i < macroButtons.size(); i++) {
            removeImage(i);
        }
    }
}
