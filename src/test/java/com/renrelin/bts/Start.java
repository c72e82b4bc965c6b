/*
 * Starts the activity as a device would, lays its window out at the window's own size, prints the
 * toolbar title, each laid-out row and the status text, then draws the window into a PNG under
 * target. Native graphics mode makes the drawing render real pixels.
 */
package com.renrelin.bts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android would, prints what the screen shows and writes target/start.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio249363 activity = Robolectric.buildActivity(Audio249363.class).setup().get();
        host.settle();
        View screen = activity.getWindow().getDecorView();
        // Measures at exactly the window's present width and height and then lays out, so the rows
        // and the status line are in place before they are read and drawn.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are numbered from 1, and only the rows laid out are printed.
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.track_row_title)).getText()
                    + " / " + ((TextView) row.findViewById(R.id.track_row_description)).getText());
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        // ARGB_8888 keeps four bytes per pixel; the quality value of 100 is ignored for PNG, which
        // is lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so running from the project root writes
        // the image into target.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
