/*
 * Renders the main screen once with native graphics, so drawing produces real pixels. It prints
 * each track's title with its active and playing flags, the play-all state and the timer text,
 * then writes the drawn window to target/screen.png. It asserts nothing and fails only if setup,
 * drawing or writing throws.
 */
package com.homework.amby;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: shows the main screen, prints what it shows and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        for (Track track : Core.getInstance().getTracks())
        {
            System.out.println(track.getTitle() + (track.isActive() ? " [active]" : "") + (track.isPlaying() ? " [playing]" : ""));
        }
        System.out.println("Play/pause all: " + (Core.getInstance().isPlayingTracksHere() ? "playing" : "muted"));
        System.out.println("Timer: " + ((Button) activity.findViewById(R.id.btnTimer)).getText());

        View decor = activity.getWindow().getDecorView();
        // Sized to the decor view as it stands after setup, in 32-bit ARGB.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
