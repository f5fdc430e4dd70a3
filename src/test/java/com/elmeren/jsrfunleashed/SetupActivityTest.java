/*
 * Runs the launcher activity, SetupActivity, in Robolectric against a game folder the tests put in
 * place or a disc image they write themselves. It checks the screen texts, whether the game
 * activity is started, and the unpack of a picked image. The unpack runs on a thread named
 * jsrf-unpack and reports through the main looper, so tests wait with TestApp.waitForUnpack. The
 * screen is read by child index: 0 title, 1 instructions, 2 pick button, 3 check button, 5 status,
 * 6 version line.
 */
package com.elmeren.jsrfunleashed;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Button labels; click finds a button by this exact text.
     */
    private static final String PICK = "Choose the disc image (.iso)";
    private static final String CHECK = "I copied the folder: start";

    @Test
    public void aFirstStartShowsTheSetupScreen() throws Exception {
        SetupActivity a = TestApp.launch();
        assertFalse(a.isFinishing());
        assertEquals("JSRF Unleashed", text(a, 0));
        assertTrue(text(a, 1).contains("Android/data/com.elmeren.jsrfunleashed/files/"));
        assertEquals(PICK, text(a, 2));
        assertEquals(CHECK, text(a, 3));
        assertTrue(text(a, 6).startsWith("Version 0.1 (stand-in). "));
        // The first JSRF log line reports what the folder check found.
        assertTrue(ShadowLog.getLogsForTag("JSRF").get(0).msg
            .endsWith("no game (folder missing, default.xbe no, Media no)"));
    }

    @Test
    public void aGameFolderStartsTheGameAndABadOneShowsTheProblem() throws Exception {
        // putGame writes a default.xbe beginning with these bytes; XBEH passes the check, and MZ
        // fails it as not an Xbox executable.
        TestApp.putGame("XBEH");
        SetupActivity a = TestApp.launch();
        // With a game in place, the setup screen finishes itself at once and starts the game
        // activity.
        assertTrue(a.isFinishing());
        assertStartedGame(a);

        TestApp.putGame("MZ");
        SetupActivity b = TestApp.launch();
        assertFalse(b.isFinishing());
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(status(b).startsWith("These files won't work with JSRF Unleashed.\n\n"
            + "default.xbe is not an Xbox executable"));
    }

    @Test
    public void theCheckButtonStartsTheGameOnceItIsThere() throws Exception {
        SetupActivity a = TestApp.launch();
        click(a, CHECK);
        assertEquals("No game there yet: " + TestApp.gameDir()
            + " needs default.xbe and Media in it.", status(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        TestApp.putGame("XBEH");
        click(a, CHECK);
        assertStartedGame(a);
    }

    @Test
    public void theChosenImageIsUnpackedAndTheGameStarts() throws Exception {
        TestApp.putGame("MZ");
        // Save data under UDATA in a bad game folder must survive the unpack that replaces the
        // folder.
        File save = new File(TestApp.gameDir(), "UDATA/4d530004/save.bin");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), new byte[] {1, 2, 3});
        SetupActivity a = TestApp.launch();
        pick(a, disc(true, 5000));
        // While the unpack runs, child 4 shows and the pick button is disabled.
        assertEquals(View.VISIBLE, screen(a).getChildAt(4).getVisibility());
        assertFalse(screen(a).getChildAt(2).isEnabled());
        TestApp.waitForUnpack();

        assertEquals("Unpacking... 100%", status(a));
        assertTrue(SetupActivity.isGame(TestApp.gameDir()));
        assertEquals(5000, new File(TestApp.gameDir(), "Media/intro.bik").length());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(save.toPath()));
        // The scratch folder game.unpacking, next to the game folder, is gone once the unpack
        // ends.
        assertFalse(unpacking().exists());
        assertStartedGame(a);
    }

    @Test
    public void backStopsTheUnpackThenLeaves() throws Exception {
        SetupActivity a = TestApp.launch();
        // 256 MiB of media keeps the unpack running long enough for back to interrupt it.
        pick(a, disc(true, 256 << 20));
        // The first back only asks the unpack to stop; the activity stays.
        a.onBackPressed();
        assertEquals("Stopping...", status(a));
        TestApp.waitForUnpack();

        assertEquals("Stopped: the image was not unpacked.", status(a));
        assertFalse(unpacking().exists());
        // No game folder existed before, and the stopped unpack leaves none.
        assertFalse(TestApp.gameDir().exists());
        assertTrue(screen(a).getChildAt(2).isEnabled());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void imagesThatDoNotHoldTheGameLeaveNoGame() throws Exception {
        SetupActivity a = TestApp.launch();
        File text = new File(a.getCacheDir(), "notes.iso");
        // 128 KiB of zeros holds no image header at 0x10000, so the file is refused without
        // unpacking.
        Files.write(text.toPath(), new byte[0x20000]);
        pick(a, text);
        assertTrue(status(a).startsWith("This file is not an Xbox disc image"));
        assertTrue(screen(a).getChildAt(2).isEnabled());

        long free = a.getExternalFilesDir(null).getUsableSpace();
        // Media as large as all the free space makes the image need more than is free, so it is
        // refused before any unpack starts.
        pick(a, disc(true, free));
        assertTrue(status(a).startsWith("Not enough free space"));

        // An image of another disc is unpacked fully, found not to hold the game, and removed.
        pick(a, disc(false, 0));
        TestApp.waitForUnpack();
        assertEquals("The image was unpacked, but it has no default.xbe and Media in it: "
            + "it is not this game.", status(a));
        assertFalse(unpacking().exists());
        assertFalse(TestApp.gameDir().exists());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static ViewGroup screen(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static String text(Activity a, int child) {
        return ((TextView) screen(a).getChildAt(child)).getText().toString();
    }

    private static String status(Activity a) {
        return text(a, 5);
    }

    private static void click(Activity a, String button) {
        TestApp.find(screen(a), button).performClick();
    }

    private static void assertStartedGame(Activity a) {
        assertEquals(JsrfActivity.class.getName(),
            shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static File unpacking() {
        return new File(TestApp.gameDir().getParentFile(), "game.unpacking");
    }

    /** Chooses the file in the document picker that the button opens. */
    private static void pick(Activity a, File iso) {
        click(a, PICK);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // receiveResult hands the activity a file Uri as the picker's answer.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(iso)));
    }

    /**
     * Writes an Xbox disc image: default.xbe and Media/intro.bik of mediaSize zero bytes for the
     * game, readme.txt alone for another disc.
     */
    private static File disc(boolean game, long mediaSize) throws Exception {
        File f = new File(TestApp.app().getCacheDir(), "disc.iso");
        f.delete();
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // Sectors are 2048 bytes: 0 to 35 hold the header, the tables and the executable, and
            // the media fills everything from sector 36 on.
            r.setLength(36 * 2048 + mediaSize);
            // At 0x10000, sector 32, goes the 28-byte header: the 20-byte magic, then the root
            // table's sector, 33, and its size, 2048.
            r.seek(0x10000);
            r.write(le(28).put("MICROSOFT*XBOX*MEDIA".getBytes(US_ASCII)).putInt(33).putInt(2048)
                .array());
            if (game) {
                // default.xbe takes 14 + 11 = 25 bytes, padded to 28, and its right value 7 times
                // 4 is 28, the offset of the Media entry; Media, attribute 0x10, has its own table
                // at sector 34.
                table(r, 33, entry(0, 7, 35, 4, 0, "default.xbe"),
                    entry(0, 0, 34, 2048, 0x10, "Media"));
                table(r, 34, entry(0, 0, 36, mediaSize, 0, "intro.bik"));
            } else {
                table(r, 33, entry(0, 0, 35, 4, 0, "readme.txt"));
            }
            r.seek(35 * 2048);
            // Both kinds of disc point their file at sector 35, which holds these 4 bytes.
            r.write("XBEH".getBytes(US_ASCII));
        }
        return f;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] entry(int left, int right, int sector, long size, int attr,
            String name) {
        // Two shorts, two ints and two bytes make the 14-byte head before the name; the size is
        // cut to an int.
        return le(14 + name.length()).putShort((short) left).putShort((short) right)
            .putInt(sector).putInt((int) size).put((byte) attr).put((byte) name.length())
            .put(name.getBytes(US_ASCII)).array();
    }

    /** A directory table of one sector: the entries, each 4-byte aligned, then 0xFF filler. */
    private static void table(RandomAccessFile r, int sector, byte[]... entries)
            throws Exception {
        byte[] t = new byte[2048];
        Arrays.fill(t, (byte) 0xFF);
        int off = 0;
        for (byte[] e : entries) {
            System.arraycopy(e, 0, t, off, e.length);
            // Rounds up to a multiple of 4: 25 becomes 28.
            off += (e.length + 3) & ~3;
        }
        // 2048L keeps the offset arithmetic in long.
        r.seek(sector * 2048L);
        r.write(t);
    }
}
