/*
 * Starts the app as a user would and prints its title, its menu items, whether the grid or the
 * empty text shows, and any error dialog still open. It then saves the whole window as a PNG.
 */
package com.lormevex.minute;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts Minute in its host as a user would and tells what the main screen shows; the README's
 * start command runs it, and it saves target/minute.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        MainActivity main = Host.startMain().get();

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); ++i) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        boolean chart = main.findViewById(R.id.scroll_container).getVisibility() == View.VISIBLE;
        System.out.println(chart ? "Shows the heat grid" : "Shows the empty-state text");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing is reported; progress dialogs and closed
        // dialogs are skipped.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }

        // The decor view draws the whole window, action bar included.
        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream png = new FileOutputStream("target/minute.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved target/minute.png");
    }
}
