package com.elmeren.jsrfunleashed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/**
 * La pantalla de la primera vez: el juego no viene con la app, así que hay
 * que proveérselo.
 * <p>
 * Vías: elegir la imagen del disco (.iso), que se desempaqueta en un hilo
 * con el progreso a la vista, o copiar la carpeta del juego ya extraída y
 * pulsar el botón de comprobar.
 */
public class SetupActivity extends Activity {
    static {
        // Loaded when the class loads, so the native methods can be called from onCreate. SDL2
        // comes first, as in JsrfActivity.
        System.loadLibrary("SDL2");
        System.loadLibrary("main");
    }

    private static final int PICK_ISO = 1;

    private Button mPick;
    private Button mCheck;
    private ProgressBar mBar;
    private TextView mStatus;

    /** Para pararlo con el botón Atrás */
    private volatile boolean mCancel;
    /**
     * Read and written only on the UI thread.
     */
    private boolean mBusy;

    /** El directorio del juego, dentro de los archivos externos de la app */
    private File gameDir() {
        return new File(getExternalFilesDir(null), "game");
    }

    /** default.xbe y Media: así se reconoce el juego */
    static boolean isGame(File dir) {
        return new File(dir, "default.xbe").isFile()
            && new File(dir, "Media").isDirectory();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Qué hay en la carpeta del juego, en cada arranque
        Log.i("JSRF", "game folder " + gameDir() + ": "
            + (isGame(gameDir()) ? "the game is there"
                : "no game (folder "
                    + (gameDir().isDirectory() ? "exists" : "missing")
                    + ", default.xbe "
                    + (new File(gameDir(), "default.xbe").isFile()
                        ? "yes" : "no")
                    + ", Media "
                    + (new File(gameDir(), "Media").isDirectory()
                        ? "yes" : "no") + ")"));
        // isGame checks only that the two entries exist. startGame then checks the contents with
        // nativeCheckGame.
        if (isGame(gameDir())) {
            startGame();
        } else {
            showSetup();
        }
    }

    /** Arranca el juego si sus archivos valen; si no, explica qué falla */
    private void startGame() {
        // Se verifica el juego que hay, venga de donde venga
        String problem = nativeCheckGame(gameDir().getAbsolutePath());
        if (problem != null) {
            // When reached straight from onCreate, the setup views do not exist yet, and status
            // would hit a null mStatus.
            if (mStatus == null) {
                showSetup(); //armar la pantalla para poder mostrar el aviso
            }
            status("These files won't work with JSRF Unleashed.\n\n"
                + problem
                + "\n\nReplace the files in " + gameDir().getAbsolutePath()
                + " with a standalone US disc's.");
            return;
        }
        startActivity(new Intent(this, JsrfActivity.class));
        finish(); //esta pantalla no queda en la pila de atrás
    }

    private void showSetup() {
        int pad = dp(24);

        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("JSRF Unleashed");
        title.setTextSize(28);
        v.addView(title);

        TextView body = new TextView(this);
        body.setTextSize(16);
        body.setPadding(0, dp(12), 0, dp(12));
        body.setText(
            "This plays your own copy of Jet Set Radio Future: the "
            + "standalone US disc. Nothing of the game comes with the app.\n\n"
            + "Choose the disc image (.iso) of your copy: it is unpacked once "
            + "into the app, which needs about 3 GB of free space.\n\n"
            + "Or copy the extracted game folder (the one with default.xbe "
            + "and Media in it) from a computer over USB, named \"game\", "
            + "into:\nAndroid/data/" + getPackageName() + "/files/\n\n"
            + "Your saves are kept in that folder too, so uninstalling the "
            + "app deletes them: copy game/UDATA somewhere to keep them.");
        v.addView(body);

        mPick = new Button(this);
        mPick.setText("Choose the disc image (.iso)");
        mPick.setOnClickListener(c -> pickIso());
        v.addView(mPick);

        mCheck = new Button(this);
        mCheck.setText("I copied the folder: start");
        mCheck.setOnClickListener(c -> {
            if (isGame(gameDir())) {
                startGame();
            } else {
                status("No game there yet: " + gameDir().getAbsolutePath()
                    + " needs default.xbe and Media in it.");
            }
        });
        v.addView(mCheck);

        mBar = new ProgressBar(this, null,
            android.R.attr.progressBarStyleHorizontal);
        // Progress is in tenths of a percent; onUnpackProgress sends 0 to 1000.
        mBar.setMax(1000);
        mBar.setVisibility(View.GONE);
        v.addView(mBar);

        mStatus = new TextView(this);
        mStatus.setTextSize(16);
        mStatus.setPadding(0, dp(12), 0, 0);
        v.addView(mStatus);

        // La versión, y que esto es un proyecto no oficial
        TextView foot = new TextView(this);
        foot.setTextSize(12);
        foot.setPadding(0, dp(24), 0, 0);
        foot.setText("Version " + nativeVersion() + ". An unofficial fan "
            + "project, not affiliated with or endorsed by SEGA.");
        v.addView(foot);

        // Los insets de las barras del sistema y del recorte van como padding,
        // para que el contenido no quede debajo de ellas
        ScrollView scroll = new ScrollView(this);
        scroll.addView(v);
        scroll.setOnApplyWindowInsetsListener((vw, insets) -> {
            // API 30 is the first with getInsets(Type). Older versions use the system window inset
            // getters.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets sb = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
                vw.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            } else {
                vw.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(scroll);
    }

    private void pickIso() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type is offered. nativeCheckImage decides after the pick whether it is a usable
        // image.
        i.setType("*/*");
        startActivityForResult(i, PICK_ISO);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker, or a result without a URI, does nothing.
        if (req == PICK_ISO && res == RESULT_OK && data != null
                && data.getData() != null) {
            unpack(data.getData());
        }
    }

    private void unpack(Uri iso) {
        // La imagen se abre una vez y se pasa a la parte nativa como "fd:<número>"
        ParcelFileDescriptor pfd;
        try {
            pfd = getContentResolver().openFileDescriptor(iso, "r");
        } catch (Exception e) {
            status("Could not open that file: " + e.getMessage());
            return;
        }
        if (pfd == null) {
            status("Could not open that file.");
            return;
        }
        // The number is valid only while pfd is open. Every path below closes pfd once: on the
        // early returns here, or on the worker thread after nativeUnpack.
        String source = "fd:" + pfd.getFd();

        String bad = nativeCheckImage(source);
        if (bad != null) {
            close(pfd);
            status(bad);
            return;
        }

        /* Espacio: se mide donde quedará el juego, con ~200 MB de margen
           sobre el tamaño del iso. Si el tamaño no se supo, no se mide. */
        long need = pfd.getStatSize() + 200L * 1024 * 1024;
        long free = getExternalFilesDir(null).getUsableSpace();
        // getStatSize is negative when the size is unknown. For example, a 2,500,000,000-byte
        // image needs 2,709,715,200 bytes, shown as 2.7 GB. The margin is in MiB, but the message
        // divides by 1e9.
        if (pfd.getStatSize() > 0 && free < need) {
            close(pfd);
            status(String.format(
                "Not enough free space: unpacking needs about "
                    + "%.1f GB, and there is %.1f GB.",
                need / 1e9, free / 1e9));
            return;
        }

        final File gameDir = gameDir();
        // Se desempaqueta al lado, y sólo al terminar bien se renombra a game
        final File tmp = new File(gameDir.getParentFile(), "game.unpacking");

        deleteTree(tmp); //restos de un intento que quedó a medias

        // The buttons are disabled so a second unpack cannot start alongside this one. mBusy also
        // turns Back into a stop request.
        mBusy = true;
        mCancel = false;
        mPick.setEnabled(false);
        mCheck.setEnabled(false);
        mBar.setProgress(0);
        mBar.setVisibility(View.VISIBLE);
        status("Unpacking... (a few minutes; keep the app open)");

        // Runs off the UI thread. Every view change from here goes through runOnUiThread.
        new Thread(() -> {
            String err = nativeUnpack(source, tmp.getAbsolutePath());

            close(pfd); //soltar el descriptor antes de mover nada

            // Si el iso no era este juego, se avisa
            if (err == null && !isGame(tmp)) {
                err = "The image was unpacked, but it has no default.xbe "
                    + "and Media in it: it is not this game.";
            }
            // The saves in the old game folder are carried into the new one before it goes.
            File saves = new File(gameDir, "UDATA");
            if (err == null && saves.isDirectory()
                    && !saves.renameTo(new File(tmp, "UDATA"))) {
                err = "Could not carry your saves from " + saves + " into the new game folder.";
            }
            if (err == null) {
                // renameTo cannot replace a non-empty directory, so the old game folder is removed
                // first.
                deleteTree(gameDir); //lo que hubiera antes
                // Both folders share a parent, so this is a rename, not a copy.
                if (!tmp.renameTo(gameDir)) {
                    err = "Could not move the unpacked game into place.";
                }
            }
            if (err != null) {
                deleteTree(tmp); //sin restos
            }
            String finalErr = err;
            runOnUiThread(() -> {
                mBusy = false;
                mBar.setVisibility(View.GONE);
                mPick.setEnabled(true);
                mCheck.setEnabled(true);
                if (finalErr == null) {
                    // startGame runs nativeCheckGame on the result before launching.
                    startGame();
                } else {
                    status(finalErr);
                }
            });
        }, "jsrf-unpack").start();
    }

    /**
     * Llamado desde el hilo del unpack. Devuelve false si se pidió parar
     * con el botón Atrás.
     */
    boolean onUnpackProgress(long done, long total) {
        // Computed in long arithmetic, e.g. 750,000,000 of 1,500,000,000 gives 500, shown as 50%.
        // A total of 0 or less shows 0.
        int part = total > 0 ? (int)(done * 1000 / total) : 0;
        runOnUiThread(() -> {
            mBar.setProgress(part);
            status(String.format("Unpacking... %d%%", part / 10));
        });
        // mCancel is set on the UI thread and read here on the unpack thread, which is why it is
        // volatile. Returning false reports the stop request.
        return !mCancel;
    }

    @Override
    public void onBackPressed() {
        // Mientras desempaqueta, Atrás lo para en vez de salir
        if (mBusy) {
            // The unpack thread sees this at its next progress call. Until it returns, the buttons
            // stay disabled.
            mCancel = true;
            status("Stopping...");
        } else {
            super.onBackPressed();
        }
    }

    private void status(String s) {
        mStatus.setText(s);
    }

    private int dp(int d) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 12 dp at density 2.625 is 31.5, which becomes 32 px.
        return (int)(d * scale + 0.5f);
    }

    private static void close(ParcelFileDescriptor pfd) {
        try { pfd.close(); } catch (Exception e) { /* se ignora */ }
    }

    /** Borra un archivo o un directorio con todo lo que tiene dentro. */
    static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path. The loop is then skipped, and
        // delete acts on f alone, doing nothing if it is missing.
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }

    static native String nativeVersion();
    static native boolean nativeProbe(String path);
    static native String nativeCheckImage(String path);
    static native String nativeCheckGame(String path);
    native String nativeUnpack(String isoPath, String destDir);
}
