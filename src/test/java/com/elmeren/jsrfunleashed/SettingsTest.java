/*
 * Checks Settings against its file, settings in the app's external files folder, made of key=value
 * lines: reading falls back to the default, and writing rewrites one key's line.
 */
package com.elmeren.jsrfunleashed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = TestApp.app();
    private final File file = new File(app.getExternalFilesDir(null), "settings");

    @Test
    public void getGivesTheDefaultForAMissingFileKeyOrNumber() throws Exception {
        assertEquals(2, Settings.get(app, "scale", 2));
        // touchpad is not the key touch, the spaces around 3 are trimmed, and vibration gives the
        // default although a later line says 0.
        Files.write(file.toPath(), "touchpad=0\nscale= 3 \nvibration=off\nvibration=0\n"
            .getBytes(UTF_8));
        assertEquals(1, Settings.get(app, "touch", 1));
        assertEquals(3, Settings.get(app, "scale", 2));
        assertEquals(1, Settings.get(app, "vibration", 1));
    }

    @Test
    public void setChangesOneKeyAndKeepsTheRest() throws Exception {
        Settings.set(app, "touch", 0);
        assertEquals("touch=0\n", new String(Files.readAllBytes(file.toPath()), UTF_8));
        Files.write(file.toPath(), "scale=2\ntouch=0\n# mine\ntouch=1\n".getBytes(UTF_8));
        Settings.set(app, "touch", 1);
        Settings.set(app, "vibration", 0);
        // The first touch line takes the new value, its duplicate goes, the comment line stays,
        // and the new key is appended.
        assertEquals("scale=2\ntouch=1\n# mine\nvibration=0\n",
            new String(Files.readAllBytes(file.toPath()), UTF_8));
    }
}
