/*
 * Drives the game activity through Robolectric as a player would and checks what reaches the game.
 * Each test gets a new activity with a game folder in place and finds the TouchPadView inside its
 * content. It aims synthetic MotionEvents at positions read by reflection from the view's private
 * geometry fields. The effect is read back from the log tag game, whose latest line starting with
 * touch holds keys, buttons, stick x,y, held and controls.
 */
package com.elmeren.jsrfunleashed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class JsrfActivityTest {
    /**
     * Indexes into the view's cx and cy arrays; from the tests, pressing A, B, R and BLACK gives
     * button bits 1, 2, 128 and 16.
     */
    private static final int A = 0, B = 1, R = 4, BLACK = 6;

    private ActivityController<JsrfActivity> game;
    private JsrfActivity a;
    private TouchPadView pad;

    @Before
    public void start() throws Exception {
        game = TestApp.startGame();
        a = game.get();
        ViewGroup content = a.findViewById(android.R.id.content);
        // The pad is the second child of the layout under the content view; the first test asserts
        // that this layout has exactly two children.
        pad = (TouchPadView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void theGameStartsWithItsArgvUnderThePadInSensorLandscape() {
        String files = a.getExternalFilesDir(null).getAbsolutePath();
        // The first SDL log line is the argv: the game folder under external files, then the
        // external files folder itself, then the cache folder.
        assertEquals("Running main() with argv [" + files + "/game, " + files + ", "
            + a.getCacheDir().getAbsolutePath() + "]",
            ShadowLog.getLogsForTag("SDL").get(0).msg);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            a.getRequestedOrientation());
        ViewGroup layout = (ViewGroup) pad.getParent();
        assertEquals(2, layout.getChildCount());
        assertSame(pad, layout.getChildAt(1));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pad.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, pad.getLayoutParams().height);
    }

    @Test
    public void padButtonsFingersAndSlidesReachTheGame() throws Exception {
        press(A);
        assertEquals("keys=0 buttons=1 stick=0,0 held=0 controls=1", touch());
        up(A);
        assertEquals("keys=0 buttons=0 stick=0,0 held=0 controls=1", touch());
        press(R);
        assertEquals("keys=0 buttons=128 stick=0,0 held=0 controls=1", touch());
        up(R);
        press(BLACK);
        assertEquals("keys=0 buttons=16 stick=0,0 held=0 controls=1", touch());
        up(BLACK);

        // A second finger on B, then the first slides from A onto B too
        touch(MotionEvent.ACTION_DOWN, at(A));
        // Pointer index 1 goes into the action's index bits, so this is finger 1 landing on B
        // while finger 0 stays on A; buttons 3 is A's bit 1 plus B's bit 2.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            at(A), at(B));
        assertEquals("keys=0 buttons=3 stick=0,0 held=0 controls=1", touch());
        touch(MotionEvent.ACTION_MOVE, at(B), at(B));
        // With both fingers on B, A is released once its finger slides off, and B's bit is set
        // once, giving 2.
        assertEquals("keys=0 buttons=2 stick=0,0 held=0 controls=1", touch());

        // Pausing the activity sends a state with every button released, although no finger
        // lifted.
        game.pause();
        assertEquals("keys=0 buttons=0 stick=0,0 held=0 controls=1", touch());
    }

    @Test
    public void theStickClampsToItsReachAndGivesDirectionKeysPast60Percent() throws Exception {
        // The stick's centre and reach come from the laid-out view, so the distances below scale
        // with the screen.
        float reach = field("mReach"), x = field("mHomeX"), y = field("mHomeY");
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + reach / 2, y);
        // Half the reach gives 0.5 × 32767 = 16383.5, rounded to 16384; below 60% no direction key
        // is set.
        assertEquals("keys=0 buttons=0 stick=16384,0 held=1 controls=1", touch());
        touch(MotionEvent.ACTION_MOVE, x + reach * 0.7f, y);
        // At 70%, 0.7 × 32767 = 22936.9 rounds to 22937, and since that is past 60% this rightward
        // push sets key 8.
        assertEquals("keys=8 buttons=0 stick=22937,0 held=1 controls=1", touch());
        touch(MotionEvent.ACTION_MOVE, x, y - 3 * reach);
        // Three reaches upward is clamped to the full 32767; stick y is positive upward although
        // screen y grows downward, and key 1 is set.
        assertEquals("keys=1 buttons=0 stick=0,32767 held=1 controls=1", touch());
        touch(MotionEvent.ACTION_MOVE, x - 3 * reach, y + 3 * reach);
        // A diagonal past the reach is clamped to the circle, so each axis is 32767 / √2 ≈ 23170,
        // and keys 6 holds two direction bits at once.
        assertEquals("keys=6 buttons=0 stick=-23170,-23170 held=1 controls=1", touch());
        touch(MotionEvent.ACTION_UP, x, y);
        assertEquals("keys=0 buttons=0 stick=0,0 held=0 controls=1", touch());
    }

    @Test
    public void aShortTapOnStartStaysHeld100Ms() throws Exception {
        RectF start = field("mStart");
        touch(MotionEvent.ACTION_DOWN, start.centerX(), start.centerY());
        touch(MotionEvent.ACTION_UP, start.centerX(), start.centerY());
        assertEquals("keys=16 buttons=0 stick=0,0 held=0 controls=1", touch());
        // idleFor moves the main looper's clock: at 99 ms the key stays down, and it goes up at
        // 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals("keys=16 buttons=0 stick=0,0 held=0 controls=1", touch());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("keys=0 buttons=0 stick=0,0 held=0 controls=1", touch());

        // Held past 100 ms, BACK lets go at once
        RectF back = field("mBack");
        touch(MotionEvent.ACTION_DOWN, back.centerX(), back.centerY());
        assertEquals("keys=32 buttons=0 stick=0,0 held=0 controls=1", touch());
        // After 150 ms, longer than the 100 ms minimum, lifting the finger releases BACK (key 32)
        // at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        touch(MotionEvent.ACTION_UP, back.centerX(), back.centerY());
        assertEquals("keys=0 buttons=0 stick=0,0 held=0 controls=1", touch());
    }

    @Test
    public void theControlsKeepClearOfTheDisplayCutout() throws Exception {
        // Cutout insets of 60 left, 40 top, 60 right and 30 bottom; the view must move its
        // controls when it receives them.
        pad.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(60, 40, 60, 30)).build());
        float[] cx = field("cx"), cy = field("cy"), rad = field("rad");
        for (int i = 0; i < cx.length; i++) {
            // Every button's circle, its centre plus and minus its radius, must lie inside the
            // area the cutout leaves.
            assertTrue(cx[i] - rad[i] >= 60 && cx[i] + rad[i] <= pad.getWidth() - 60);
            assertTrue(cy[i] - rad[i] >= 40 && cy[i] + rad[i] <= pad.getHeight() - 30);
        }
        float reach = field("mReach"), x = field("mHomeX"), y = field("mHomeY");
        // Only the left and bottom of the stick's full reach around its home are checked.
        assertTrue(x - reach >= 60 && y + reach <= pad.getHeight() - 30);
        RectF gear = field("mGear");
        assertTrue(gear.left >= 60 && gear.top >= 40);
    }

    @Test
    public void aControllerHidesTheControlsUntilItIsRemoved() {
        InputManager input = a.getSystemService(InputManager.class);
        // A gamepad source with no motion ranges has no axes, so it is logged but not counted as a
        // controller, and the controls stay shown.
        InputDevice keys = InputDeviceBuilder.newBuilder().setId(8).setName("Remote")
            .setSources(InputDevice.SOURCE_GAMEPAD).build();
        shadowOf(input).addInputDevice(keys);
        a.onInputDeviceAdded(8);
        assertEquals("[PAD] Android: on-screen controls shown", TestApp.lastGame());
        assertTrue(TestApp.game().contains("[PAD] Android: Remote: 0 axes, 0 hat axes -- "
            + "no stick or d-pad, not a controller"));

        InputDevice stick = InputDeviceBuilder.newBuilder().setId(9).setName("Stick")
            .setSources(InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .build();
        shadowOf(input).addInputDevice(stick);
        a.onInputDeviceAdded(9);
        List<String> said = TestApp.game();
        assertEquals("[PAD] Android: Stick: 2 axes, 0 hat axes -- a controller",
            said.get(said.size() - 2));
        assertEquals("[PAD] Android: on-screen controls hidden (a controller)",
            TestApp.lastGame());
        assertTrue(touch().endsWith("controls=0"));

        a.onInputDeviceChanged(9);
        // game() builds a new list on each call, so equality here means the change to a counted
        // device logged nothing more.
        assertEquals(said, TestApp.game());

        // The device leaves the InputManager shadow before the callback, so the activity's recount
        // no longer finds it.
        shadowOf(input).removeInputDevice(9);
        a.onInputDeviceRemoved(9);
        assertEquals("[PAD] Android: on-screen controls shown", TestApp.lastGame());
        assertTrue(touch().endsWith("controls=1"));
    }

    @Test
    public void theGearOpensTheSettingsAndEachEntryDoesItsPart() throws Exception {
        AlertDialog d = settings();
        assertEquals("JSRF Unleashed 0.1 (stand-in)", shadowOf(d).getTitle());
        CharSequence[] items = shadowOf(d).getItems();
        assertEquals(8, items.length);
        // The first row's label gives the current state, and the click must flip it whichever it
        // was.
        boolean wide = items[0].equals("Widescreen: on");
        shadowOf(d).clickOnItem(0);
        assertEquals("widescreen " + (wide ? "off" : "on"), TestApp.lastGame());

        shadowOf(settings()).clickOnItem(1);
        // Row 1 writes touch=0 to the settings file and hides the controls at once.
        assertEquals(0, Settings.get(a, "touch", 1));
        assertTrue(touch().endsWith("controls=0"));

        // The gear still works with the controls hidden, and shows what was chosen
        items = shadowOf(settings()).getItems();
        assertEquals("Widescreen: " + (wide ? "off" : "on"), items[0]);
        assertEquals("On-screen controls: hidden", items[1]);

        ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
        JsrfActivity.rumble(100);
        shadowOf(settings()).clickOnItem(6);
        assertEquals(0, Settings.get(a, "vibration", 1));
        assertEquals("vibration off", TestApp.lastGame());
        assertTrue(vibrator.isCancelled());

        shadowOf(settings()).clickOnItem(4);
        assertEquals("photo mode on", TestApp.lastGame());

        shadowOf(settings()).clickOnItem(7);
        // Row 7 opens a second dialog titled Controls instead of changing a setting.
        assertEquals("Controls", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void theResolutionCameraAndMapListsSetWhatTheirRowsSay() throws Exception {
        shadowOf(settings()).clickOnItem(2);
        AlertDialog scales = ShadowAlertDialog.getLatestAlertDialog();
        // Scale 2, the default, is the checked row 1, so a row's index is its scale minus 1, and
        // row 2 stores 3.
        assertEquals("2x (1280 x 960)  \u2713", shadowOf(scales).getItems()[1]);
        shadowOf(scales).clickOnItem(2);
        assertEquals(3, Settings.get(a, "scale", 2));
        assertEquals("Used the next time the game starts.", ShadowToast.getTextOfLatestToast());
        shadowOf(settings()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Picking the scale that is already current shows no second toast.
        assertEquals(1, ShadowToast.shownToastCount());

        shadowOf(settings()).clickOnItem(3);
        AlertDialog camera = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"On", "Tracking (look around, keep going)",
            "Off (the game's camera)  \u2713"}, shadowOf(camera).getItems());
        shadowOf(camera).clickOnItem(1);
        // Row 1, tracking, reaches the game as value 2, so the value sent is not the row index.
        assertEquals("right-stick camera 2", TestApp.lastGame());
        assertEquals("Camera on the right stick: tracking", shadowOf(settings()).getItems()[3]);

        shadowOf(settings()).clickOnItem(5);
        AlertDialog maps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Garage", shadowOf(maps).getItems()[0]);
        shadowOf(maps).clickOnItem(1);
        assertEquals("map 1: Downtown", TestApp.lastGame());
    }

    @Test
    public void rumbleVibratesUpTo255For10SecondsAndZeroStops() throws Exception {
        ShadowVibrator vibrator = shadowOf(a.getSystemService(Vibrator.class));
        vibrator.setHasAmplitudeControl(true);
        JsrfActivity.rumble(400);
        assertTrue(vibrator.isVibrating());
        assertEquals(10000, vibrator.getMilliseconds());
        // 400 is over 255, so it is clamped to full amplitude, 1.0, for 10000 ms; 51 below gives
        // 51 / 255 = 0.2.
        assertEquals(1f, amplitude(), 0);
        JsrfActivity.rumble(51);
        assertEquals(0.2f, amplitude(), 0.001);
        JsrfActivity.rumble(0);
        assertTrue(vibrator.isCancelled());
        assertFalse(vibrator.isVibrating());

        vibrator.setHasVibrator(false);
        JsrfActivity.rumble(100);
        assertFalse(vibrator.isVibrating());
    }

    /** Taps the gear and returns the dialog it opens. */
    private AlertDialog settings() throws Exception {
        RectF gear = field("mGear");
        touch(MotionEvent.ACTION_DOWN, gear.centerX(), gear.centerY());
        touch(MotionEvent.ACTION_UP, gear.centerX(), gear.centerY());
        // This is whichever dialog opened last, so a tap that opened nothing returns an earlier
        // one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static float amplitude() throws Exception {
        // Reads the shadow's private static list of vibration segments by reflection; the last one
        // is the step of the latest vibrate call.
        Field f = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        f.setAccessible(true);
        List<?> segments = (List<?>) f.get(null);
        return ((StepSegment) segments.get(segments.size() - 1)).getAmplitude();
    }

    /** The last touch state that reached the game. */
    private static String touch() {
        List<String> said = TestApp.game();
        // Searches from the newest line back; with no touch line, i reaches -1 and get throws.
        for (int i = said.size() - 1; ; i--) {
            if (said.get(i).startsWith("touch ")) {
                // Index 6 drops the prefix touch and its space.
                return said.get(i).substring(6);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field f = TouchPadView.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(pad);
    }

    private float[] at(int button) throws Exception {
        return new float[] {this.<float[]>field("cx")[button], this.<float[]>field("cy")[button]};
    }

    private void press(int button) throws Exception {
        touch(MotionEvent.ACTION_DOWN, at(button));
    }

    private void up(int button) throws Exception {
        touch(MotionEvent.ACTION_UP, at(button));
    }

    private void touch(int action, float x, float y) {
        touch(action, new float[] {x, y});
    }

    /** Sends one touch event, with a finger at each point, their ids in order. */
    private void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the pointer index shifted into ACTION_POINTER_DOWN
            // names the finger with the same id.
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = points[i][0];
            c[i].y = points[i][1];
        }
        // Down and event times 0, no meta or button state, precision 1, device 0, no edge flags,
        // source 0 and no flags.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, points.length, p, c, 0, 0, 1,
            1, 0, 0, 0, 0));
    }
}
