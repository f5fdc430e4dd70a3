package com.elmeren.jsrfunleashed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

/**
 * Pantalla del juego. Extiende SDLActivity y añade encima el pad táctil.
 * Los argumentos a main() son la ruta del juego, el directorio de archivos
 * de la app y la caché.
 * <p>
 * Además sigue los mandos: al conectar, quitar o cambiar uno se recalcula
 * si salen los controles de la pantalla, y se anuncia en el log.
 */
public class JsrfActivity extends SDLActivity implements TouchPadView.Listener,
        InputManager.InputDeviceListener {

    private TouchPadView mPad;
    private InputManager mInput;
    /** Lo último anunciado: sólo cuando cambia hay algo nuevo que decir */
    private String mPadsSaid = "";

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in the order listed, so SDL2 is in place before main.
        return new String[] { "SDL2", "main" };
    }

    /**
     * The native side reads argv by position: the game folder, the app's external files directory,
     * then the cache directory. The game folder is the same "game" directory that SetupActivity
     * fills.
     */
    @Override
    protected String[] getArguments() {
        // argv: la ruta del juego, la del directorio de archivos y la de caché
        File game = new File(getExternalFilesDir(null), "game");
        return new String[] {
            game.getAbsolutePath(),
            getExternalFilesDir(null).getAbsolutePath(),
            getCacheDir().getAbsolutePath(),
        };
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // If SDL did not build its layout, there is nothing to put the pad over. mPad then stays
        // null, and updateControls and onPause do nothing.
        if (mLayout == null) {
            return;
        }

        // The pad is added after SDL's surface, so it is drawn on top and receives touches first.
        mPad = new TouchPadView(this, this);
        // Ocupa toda la vista
        mLayout.addView(mPad, new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT));

        mInput = (InputManager)getSystemService(Context.INPUT_SERVICE);
        if (mInput != null) {
            // With a null handler, the device callbacks arrive on this thread's looper, which is
            // the main thread, where mPad may be changed.
            mInput.registerInputDeviceListener(this, null);
        }
        // Run once now, so pads that were connected before the listener existed are counted.
        updateControls();
    }

    @Override
    protected void onPause() {
        if (mPad != null) {
            mPad.reset(); //al volver no queda ningún dedo pegado
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener was registered only when mInput was found, so it is only removed then.
        if (mInput != null) {
            mInput.unregisterInputDeviceListener(this);
        }
        super.onDestroy();
    }

    /**
     * Se fija landscape por sensor siempre, pida lo que pida el juego.
     */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onInputDeviceAdded(int id) {
        // All three device events recount the full device list, so the id is not used.
        updateControls();
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        updateControls();
    }

    @Override
    public void onInputDeviceChanged(int id) {
        updateControls();
    }

    /**
     * Qué es un pad según Android: un dispositivo no virtual con fuente
     * gamepad o joystick.
     */
    private static boolean looksLikePad(InputDevice d) {
        if (d == null || d.isVirtual()) {
            return false;
        }
        int src = d.getSources();
        // Each mask is compared in full, so the device must carry every bit of SOURCE_GAMEPAD or
        // SOURCE_JOYSTICK, not just the class bits they share.
        return ((src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            || ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
    }

    /**
     * Cuenta los ejes de clase joystick: los de stick aparte de los de la
     * cruzeta puesta como eje (HAT).
     */
    private static int[] axesOf(InputDevice d) {
        int sticks = 0;
        int dpads = 0;
        for (InputDevice.MotionRange r : d.getMotionRanges()) {
            // Only ranges reported under a joystick-class source count. Touch or mouse ranges of
            // the same device are skipped.
            if ((r.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
                continue;
            }
            switch (r.getAxis()) {
                case MotionEvent.AXIS_HAT_X:
                case MotionEvent.AXIS_HAT_Y:
                    dpads += 1;
                    break;
                default:
                    sticks += 1;
                    break;
            }
        }
        // Index 0 holds the stick axes and index 1 the hat axes. For example, ranges X, Y, Z, RZ,
        // HAT_X and HAT_Y give {4, 2}.
        return new int[] { sticks, dpads };
    }

    /**
     * Es un mando: parece un pad y tiene al menos dos ejes de stick o dos
     * de cruzeta.
     */
    private static boolean isController(InputDevice d) {
        if (!looksLikePad(d)) {
            return false;
        }
        int[] a = axesOf(d);
        // {1, 1} is not a controller; {0, 2} or {2, 0} is.
        return a[0] >= 2 || a[1] >= 2;
    }

    private boolean touchPref() {
        // With no settings file or no "touch" key, the controls count as enabled.
        return Settings.get(this, "touch", 1) != 0;
    }

    /**
     * Muestra u oculta los controles de la pantalla según los mandos que se
     * ven y el ajuste, y lo anuncia en el log (y por nativeLog) sólo cuando
     * cambia.
     */
    private void updateControls() {
        // This also runs from the device callbacks. Without the pad, there is nothing to show or
        // hide.
        if (mPad == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        boolean any = false;
        for (int id : InputDevice.getDeviceIds()) {
            // getDevice returns null for an id that went away since getDeviceIds; looksLikePad
            // rejects null.
            InputDevice d = InputDevice.getDevice(id);
            if (!looksLikePad(d)) {
                continue;
            }
            boolean c = isController(d);
            int[] a = axesOf(d);
            any = any || c;
            out.append(String.format(Locale.ROOT,
                "[PAD] Android: %s: %d axes, %d hat axes -- %s\n",
                d.getName(), a[0], a[1],
                c ? "a controller" : "no stick or d-pad, not a controller"));
        }
        // One controller hides the controls whatever the setting says. The setting only matters
        // when no controller is connected.
        boolean show = !any && touchPref();
        mPad.setControls(show);
        // El estado va en el mismo bloque, tras las líneas de los pads
        out.append("[PAD] Android: on-screen controls ")
           .append(any ? "hidden (a controller)"
                       : (show ? "shown" : "hidden (the setting)"));

        // Se avisa sólo cuando cambió algo
        String said = out.toString();
        // The whole block is compared, pad lines included, so repeated device events that change
        // nothing print nothing.
        if (!said.equals(mPadsSaid)) {
            mPadsSaid = said;
            Log.i("JSRF", said);
            // A nativeLog se le pasa una línea a la vez
            for (String ln : said.split("\n")) {
                nativeLog(ln);
            }
        }
    }

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    /**
     * Ajustes, en un diálogo. La resolución nueva se usa en el próximo
     * arranque.
     */
    @Override
    public void onSettings() {
        // Leídos cada vez que se abre
        boolean widescreen = nativeWidescreen();
        // These values are read once, when the dialog opens. The click handler toggles from them,
        // not from a fresh read.
        boolean touch = touchPref();
        int rstick = nativeRstickCamera();
        int scale = Settings.get(this, "scale", 2);
        boolean vibration = Settings.get(this, "vibration", 1) != 0;
        String[] items = new String[] {
            "Widescreen: " + (widescreen ? "on" : "off"),
            "On-screen controls: " + (touch ? "shown" : "hidden"),
            "Resolution: " + scale + "x",
            "Camera on the right stick: " + (rstick == 2 ? "tracking"
                : (rstick != 0 ? "on" : "off")),
            "Photo mode",
            "Go to a map",
            "Vibration: " + (vibration ? "on" : "off"),
            "Controls",
        };
        // Que no quede ningún dedo del pad marcado bajo el diálogo
        mPad.reset();
        dialog().setTitle("JSRF Unleashed " + nativeVersion())
            .setItems(items, (d, which) -> {
                // The case numbers follow the order of items. Adding or moving an entry means
                // renumbering the cases.
                switch (which) {
                    case 0:
                        nativeSetWidescreen(!widescreen);
                        break;
                    case 1:
                        // Applied at once through updateControls, though a connected controller
                        // still hides the controls.
                        Settings.set(this, "touch", touch ? 0 : 1);
                        updateControls();
                        break;
                    case 2:
                        pickScale(scale);
                        break;
                    case 3:
                        pickRstickCamera(rstick);
                        break;
                    case 4:
                        nativePhotoMode();
                        break;
                    case 5:
                        pickMap();
                        break;
                    case 6:
                        // Guardado y aplicado aquí mismo; al quitarla se para
                        // la vibración que pudiera estar en marcha.
                        Settings.set(this, "vibration", vibration ? 0 : 1);
                        nativeSetVibration(!vibration);
                        // vibration holds the old value, so true here means it was just turned
                        // off, and any running rumble is stopped.
                        if (vibration) {
                            rumble(0);
                        }
                        break;
                    default:
                        showControls();
                        break;
                }
            })
            .setNegativeButton("Close", null)
            .show();
    }

    /**
     * Lleva a uno de los mapas cuyos nombres da el juego.
     */
    private void pickMap() {
        final String[] maps = nativeMapNames();
        if (maps == null) {
            return; //aún no hay lista de mapas
        }
        // which is the position in maps and is passed unchanged as the map number.
        dialog()
            .setTitle("Go to a map")
            .setItems(maps, (d, which) -> nativeGoToMap(which))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Cámara en el stick derecho: 0 apagada, 1 encendida, 2 seguimiento.
     * La lista se muestra en el orden On, Tracking, Off.
     */
    private void pickRstickCamera(final int current) {
        String[] labels = new String[] {
            "Off (the game's camera)",
            "On",
            "Tracking (look around, keep going)"
        };
        // values[i] is both the label index and the stored value for row i. Row 0 shows "On" and
        // sets 1, row 1 shows "Tracking" and sets 2, row 2 shows "Off" and sets 0.
        final int[] values = new int[] { 1, 2, 0 };
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = labels[values[i]] + (values[i] == current ? "  \u2713" : "");
        }
        dialog()
            .setTitle("Camera on the right stick")
            .setItems(items, (d, which) -> nativeSetRstickCamera(values[which]))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Resolución: múltiplo de 640 x 480, guardado para el próximo arranque. */
    private void pickScale(final int current) {
        // Four rows, 1x to 4x. Row which stores which + 1, e.g. row 2 is 3x, 1920 x 1440.
        String[] items = new String[4];
        for (int i = 1; i <= 4; i++) {
            items[i - 1] = i + "x (" + (640 * i) + " x " + (480 * i) + ")"
                + (i == current ? "  \u2713" : "");
        }
        dialog()
            .setTitle("Resolution")
            .setItems(items, (d, which) -> {
                int chosen = which + 1;
                // The value is saved even when unchanged; the toast appears only when it differs.
                Settings.set(this, "scale", chosen);
                if (chosen != current) {
                    Toast.makeText(this,
                        "Used the next time the game starts.",
                        Toast.LENGTH_LONG).show();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Vibra el teléfono con la intensidad dada (hasta 255); 0 o menos la
     * para. Sin contexto o sin vibrador no hace nada, y cualquier fallo se
     * ignora.
     */
    static void rumble(int lt) {
        try {
            // Static, and uses SDL's context rather than an activity instance, so no JsrfActivity
            // reference is needed.
            Context ctx = SDL.getContext();
            if (ctx == null) {
                return;
            }
            Vibrator v;
            // VibratorManager exists from API 31 (S). Earlier versions get the Vibrator directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager m = (VibratorManager)
                    ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = m != null ? m.getDefaultVibrator() : null;
            } else {
                v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) {
                return;
            }
            if (lt <= 0) {
                v.cancel();
            } else {
                // Amplitude must be 1 to 255. lt is at least 1 here and is capped, e.g. 400 gives
                // 255. Devices without amplitude control get the default strength.
                int amp = Math.min(255, lt);
                // Lasts at most 10 seconds unless a later call replaces it or cancels it with 0.
                v.vibrate(VibrationEffect.createOneShot(10000,
                    v.hasAmplitudeControl() ? amp : VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (Throwable t) {
            // se ignora
        }
    }

    private void showControls() {
        dialog()
            .setTitle("Controls")
            .setMessage(
                "A controller works as on the console (Xbox, PlayStation, "
              + "Switch Pro and others, over Bluetooth or USB): A jump, R "
              + "trigger talk and spray, Start, Back/Select Back.\n\n"
              + "On screen: put your left thumb anywhere on the left half to "
              + "steer; A B X Y are the pad's, R and L its triggers, the hollow "
              + "and filled circles White and Black; Start and Back are at the "
              + "top.\n\n"
              + "With the camera on the right stick (the settings), a "
              + "controller's right stick turns the camera around you and it "
              + "eases back behind you when let go; L trigger puts it straight "
              + "behind at once. Set to tracking, it only looks around: you "
              + "keep going the way you were.\n\n"
              + "Photo mode (the settings, or hold Back on a controller): move "
              + "the camera freely with the sticks, the triggers lower and "
              + "raise it, Y hides the HUD, A the help, B goes back to the "
              + "game.\n\n"
              + "A keyboard: WASD (by position) moves, arrows the camera, "
              + "Space jump, E spray, Enter Start, Esc Back.\n\n"
              + "A new resolution is used the next time the game starts."
            )
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Takes a single line per call; updateControls splits its block before calling.
     */
    static native void    nativeLog(String line);

    static native void    nativeTouch(int keys, int buttons,
                                      int x, int y, boolean stick, boolean controls);
    static native boolean nativeWidescreen();
    static native void    nativeSetWidescreen(boolean on);
    static native int     nativeRstickCamera();
    static native void    nativeSetRstickCamera(int v);
    static native void    nativePhotoMode();
    static native String[] nativeMapNames();
    static native void    nativeGoToMap(int n);
    static native void    nativeSetVibration(boolean on);
    static native String  nativeVersion();
}
