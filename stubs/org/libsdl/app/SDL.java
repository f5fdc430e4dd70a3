// Stand-in for SDL2's Java side, which no registry serves: SDL keeps the context that
// SDLActivity hands it, for the app's static calls such as JsrfActivity.rumble.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
