package com.elmeren.jsrfunleashed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Lectura y escritura de Android/data/<paquete>/files/settings (KEY=VALUE por línea).
// get devuelve el predeterminado si falta el archivo o la clave, o si no es
// un número. set cambia una sola clave y conserva las otras. Cada llamada
// lee el archivo en el momento.
final class Settings {
    private Settings() {}

    // Ruta del archivo en Android/data/<paquete>/files/settings
    static File file(Context ctx) {
        return new File(ctx.getExternalFilesDir(null), "settings");
    }

    // Lee una clave de tipo entero, o devuelve def si falta el archivo o la clave, o no es número
    static int get(Context ctx, String key, int def) {
        for (String line : read(file(ctx))) {
            // The "=" in the prefix keeps a key from matching a longer one, e.g. "touch" against
            // "touchpad=1". The first matching line wins.
            if (line.startsWith(key + "=")) {
                try {
                    // The value is trimmed, so "scale= 3 " gives 3. A non-number returns def even
                    // if a later line holds a number.
                    return Integer.parseInt(line.substring(key.length() + 1).trim());
                } catch (NumberFormatException e) {
                    return def;
                }
            }
        }
        return def;
    }

    /**
     * Guarda una clave entera sin pisar las otras: reemplaza su línea o
     * la agrega al final. Reescribe el archivo entero en un .tmp y lo pone
     * en su lugar con rename.
     */
    static synchronized void set(Context ctx, String key, int value) {
        File f = file(ctx);
        List<String> lines = new ArrayList<>();
        boolean done = false;
        // Duplicate lines for the key collapse into one, kept where the first one was.
        for (String line : read(f)) {
            if (line.startsWith(key + "=")) {
                if (!done) {
                    lines.add(key + "=" + value);
                }
                done = true;
            } else {
                lines.add(line);
            }
        }
        if (!done) {
            lines.add(key + "=" + value);
        }
        // Writing to a separate .tmp and then renaming means a failed write never truncates the
        // settings file.
        File tmp = new File(f.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp),
                    StandardCharsets.UTF_8)) {
            for (String line : lines) {
                w.write(line + "\n");
            }
        } catch (Exception e) {
            return; //a medias: el settings viejo queda intacto
        }
        if (!tmp.renameTo(f)) { //si el rename por encima falla, se borra el viejo y se reintenta
            f.delete();
            tmp.renameTo(f);
        }
    }

    // Lee un archivo en UTF-8 en lista de líneas; lo leído hasta entonces ante cualquier fallo
    private static List<String> read(File f) {
        // A missing file gives an empty list, so get returns the default and set starts a new
        // file.
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                out.add(line);
            }
        } catch (Exception e) {
            // sin archivo o ilegible
        }
        return out;
    }
}
