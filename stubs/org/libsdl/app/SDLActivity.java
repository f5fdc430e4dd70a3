// Stand-in for SDL2's Java side, which no registry serves: SDLActivity loads the native
// libraries, lays out a plain view where the game's surface would be, and starts the game with
// its argv, which it logs (tag "SDL"); the game then opens its 640 x 480 window.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
    /** Holds the game's surface; null when the native libraries did not load. */
    protected ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * The body is empty here; in SDL2 this method sets the requested screen orientation from the
     * size and hint.
     */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            for (String lib : getLibraries()) {
                System.loadLibrary(lib);
            }
        } catch (Throwable t) {
            // SDL2 instead shows an error dialog and finishes the activity.
            Log.e("SDL", "The native libraries did not load: " + t);
            return;
        }
        SDL.setContext(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(new View(this), new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(mLayout);
        Log.i("SDL", "Running main() with argv " + Arrays.toString(getArguments()));
        setOrientationBis(640, 480, false, "");
    }
}
