package com.elmeren.jsrfunleashed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * On-screen virtual gamepad: A/B/X/Y, R/L and black/white buttons on the right, a floating
 * analog stick on the left, and a BACK / START / settings row along the top.
 *
 * <p>Every finger is tracked, and what is pressed paints itself, so something is visibly down
 * under each finger.
 */
final class TouchPadView extends View {

    /**
     * Current display-cutout insets in pixels; place() keeps every control clear of them.
     */
    private int mInL, mInT, mInR, mInB;
    /**
     * Button radius in dp on smaller devices; at or above TABLET_DP the radius is 36 dp.
     */
    private static final float R_BTN = 29f;
    // Smallest width (dp) from which the device gets the bigger set of controls.
    private static final float TABLET_DP = 600f;
    private final float dp;
    private final boolean mTablet;
    private final Handler mUi = new Handler(Looper.getMainLooper());

    /** Receives taps on the settings gear. */
    interface Listener {
        /** Called when the settings gear is tapped. */
        void onSettings();
    }

    private final Listener mListener;

    // Button indices.
    private static final int A = 0, B = 1, X = 2, Y = 3, R = 4, L = 5, BLACK = 6, WHITE = 7;
    private static final String[] LABEL = {"A", "B", "X", "Y", "R", "L", "●", "○"};
    // Bit per button in the bitmap passed to nativeTouch().
    private static final int[] ANALOG = {0, 1, 2, 3, 7, 6, 4, 5};
    private static final int COUNT = 8;
    // Pointer tags for the pills (outside the button index range).
    private static final int P_BACK = 100, P_START = 101, P_GEAR = 102;

    // Key bits reported for the stick directions and the BACK/START pills.
    private static final int KB_UP = 1, KB_DOWN = 2, KB_LEFT = 4, KB_RIGHT = 8;
    private static final int KB_START = 16, KB_BACK = 32;
    /**
     * Button centres and radii in view pixels, indexed by the button constants and filled by
     * place().
     */
    private final float[] cx = new float[COUNT], cy = new float[COUNT], rad = new float[COUNT];
    private final boolean[] mHeld = new boolean[COUNT];
    private float mHomeX, mHomeY, mReach;
    private final RectF mBack = new RectF(), mStart = new RectF(), mGear = new RectF();

    // Pointer tracking.
    private static final int MAXP = 12;
    /**
     * Pointer id per tracking slot, or -1 when the slot is free, so at most MAXP fingers are
     * tracked at once.
     */
    private final int[] mPtr = new int[MAXP];
    private final int[] mOn = new int[MAXP];   // -1 = stick, P_BACK / P_START / P_GEAR = pills, else button
    private int mStickPtr = -1;

    // Paints (allocated once; never in onDraw).
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mControls;
    // Stick centre and current finger position.
    private float mCentreX, mCentreY, mAtX, mAtY;

    TouchPadView(Context ctx, Listener listener) {
        super(ctx);
        mListener = listener;
        dp = ctx.getResources().getDisplayMetrics().density;
        mTablet = ctx.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_DP;
        mLine.setStyle(Paint.Style.STROKE);
        mText.setTextAlign(Paint.Align.CENTER);
        // A slot holding -1 is free; down() looks for one with slotOf(-1).
        for (int i = 0; i < MAXP; i++) mPtr[i] = -1;
        setWillNotDraw(false);
    }

    /**
     * Calling this with the current state does nothing, so held input is only dropped when
     * visibility really changes.
     */
    void setControls(boolean on) {
        if (on == mControls) return;
        mControls = on;
        reset();
        place(); // applies or clears the gesture exclusion for the new state
    }

    /** Releases anything held down. */
    void reset() {
        for (int i = 0; i < MAXP; i++) mPtr[i] = -1;
        mStickPtr = -1;
        mPills = 0;
        mGearDown = false;
        // Publishing here tells the native side that everything has been let go.
        publish();
    }

    // Lays the controls out clear of the display cutout.
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets in) {
        int l, t, r, b;
        // From API 30 the cutout comes from the typed insets; before that getDisplayCutout() may
        // be null, which counts as no cutout.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets sys = in.getInsets(WindowInsets.Type.displayCutout());
            l = sys.left; t = sys.top; r = sys.right; b = sys.bottom;
        } else {
            DisplayCutout cut = in.getDisplayCutout();
            l = cut != null ? cut.getSafeInsetLeft() : 0;
            t = cut != null ? cut.getSafeInsetTop() : 0;
            r = cut != null ? cut.getSafeInsetRight() : 0;
            b = cut != null ? cut.getSafeInsetBottom() : 0;
        }
        // Lays the controls out again only when an inset actually changed.
        if (l != mInL || t != mInT || r != mInR || b != mInB) {
            mInL = l; mInT = t; mInR = r; mInB = b;
            place();
        }
        return super.onApplyWindowInsets(in);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        place();
    }

    private void place() {
        float W = getWidth(), H = getHeight();
        // Before the first layout the size is zero and nothing can be placed.
        if (W <= 0 || H <= 0) return;
        float r = (mTablet ? 36f : R_BTN) * dp, sm = r * 0.78f, diag = r * 1.78f;
        float bottom = Math.max(mInB, 10f * dp);    // bottom inset, at least 10 dp
        // For B the right edge is Cx + diag + r, so it sits 22 dp inside the right inset. With r =
        // 29 dp, diag = 51.62 dp, so Cx = W - mInR - 102.62 dp. A's bottom edge sits 12 dp above
        // the bottom margin in the same way.
        float Cx = W - mInR - 22f * dp - diag - r, Cy = H - bottom - 12f * dp - diag - r;

        // Face diamond: A below, B right, X left, Y above the centre.
        cx[A] = Cx;             cy[A] = Cy + diag;      rad[A] = r;
        cx[B] = Cx + diag;      cy[B] = Cy;             rad[B] = r;
        cx[X] = Cx - diag;      cy[X] = Cy;             rad[X] = r;
        cx[Y] = Cx;             cy[Y] = Cy - diag;      rad[Y] = r;

        // R and the smaller black button above the diamond.
        cx[R] = Cx - diag * 1.25f;     cy[R] = Cy - diag * 2.15f;     rad[R] = r;
        cx[BLACK] = Cx + diag * 0.55f; cy[BLACK] = Cy - diag * 2.30f; rad[BLACK] = sm;

        // Stick home position in the lower left.
        mReach = (mTablet ? 72f : 58f) * dp;
        // The stick's resting field has its left edge 26 dp inside the left inset and its bottom
        // edge 16 dp above the bottom margin.
        mHomeX = mInL + 26f * dp + mReach;      mHomeY = H - bottom - 16f * dp - mReach;

        // L and the smaller white button above the stick.
        cx[L] = mHomeX + mReach * 0.15f;   cy[L] = mHomeY - mReach - diag * 1.25f; rad[L] = r;
        cx[WHITE] = cx[L] + diag * 1.50f;  cy[WHITE] = cy[L] - diag * 0.15f;       rad[WHITE] = sm;

        // Top row: BACK and START either side of the middle, the gear at the left.
        float topY = mInT + 8f * dp;
        pill(mBack, "BACK", 13, W / 2 - 8f * dp, topY, true);
        pill(mStart, "START", 13, W / 2 + 8f * dp, topY, false);
        pill(mGear, GEAR, 20, mInL + 8f * dp, topY, false);

        // Keep system edge gestures off the bottom 200 dp while the controls are shown.
        List<Rect> x = new ArrayList<>();
        if (mControls) {
            int topEx = (int) (H - 200f * dp);
            x.add(new Rect(0, topEx, (int) (W / 2), (int) H));
            x.add(new Rect((int) (W / 2), topEx, (int) W, (int) H));
        }
        // An empty list clears any earlier exclusion while the controls are hidden.
        setSystemGestureExclusionRects(x);
        // Where each region ended up in screen coordinates.
        int[] sc = new int[2];
        getLocationOnScreen(sc);
        Log.i("JSRF", String.format(Locale.ROOT,
                "touch layout %dx%d at %d,%d: back %d,%d start %d,%d gear %d,%d a %d,%d",
                (int) W, (int) H, sc[0], sc[1],
                sc[0] + (int) mBack.centerX(), sc[1] + (int) mBack.centerY(),
                sc[0] + (int) mStart.centerX(), sc[1] + (int) mStart.centerY(),
                sc[0] + (int) mGear.centerX(), sc[1] + (int) mGear.centerY(),
                sc[0] + (int) cx[A], sc[1] + (int) cy[A]));

        invalidate();
    }

    /** Sizes a text pill at topY, with its right edge at anchorX if rightAnchored, else its left edge. */
    private void pill(RectF out, String label, float sp, float anchorX, float topY, boolean rightAnchored) {
        mText.setTextSize(sp * dp);
        mText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        float w = mText.measureText(label) + 28f * dp, h = mText.descent() - mText.ascent() + 10f * dp;
        if (rightAnchored) out.set(anchorX - w, topY, anchorX, topY + h);
        else out.set(anchorX, topY, anchorX + w, topY + h);
    }

    private int mPills;                               // held KB_BACK / KB_START bits
    private boolean mGearDown;
    private static final String GEAR = "⚙︎";

    @Override protected void onDraw(Canvas c) {
        if (mControls) {
            for (int i = 0; i < COUNT; i++) {
                circle(c, cx[i], cy[i], rad[i], mHeld[i] ? 0.42f : 0.16f, 0.55f);
                mText.setTypeface(Typeface.DEFAULT_BOLD);
                mText.setTextSize(rad[i] * 0.78f);
                mText.setColor(white(0.92f));
                // Subtracting half of (descent + ascent) puts the text's vertical middle on the
                // centre.
                c.drawText(LABEL[i], cx[i], cy[i] - (mText.descent() + mText.ascent()) / 2f, mText);
            }

            boolean drag = mStickPtr >= 0;
            float bx = drag ? mCentreX : mHomeX, by = drag ? mCentreY : mHomeY;
            float kx = bx, ky = by;
            if (drag) {
                float dx = mAtX - bx, dy = mAtY - by;
                float d = (float) Math.hypot(dx, dy);
                // The knob is limited to the reach, the same limit publish() uses for the stick
                // value.
                if (d > mReach) { dx *= mReach / d; dy *= mReach / d; }
                kx = bx + dx;
                ky = by + dy;
            }
            circle(c, bx, by, mReach, 0.08f, drag ? 0.45f : 0.3f);
            circle(c, kx, ky, mReach * 0.42f, drag ? 0.45f : 0.25f, 0.6f);

            drawPill(c, mBack, "BACK", 13, (mPills & KB_BACK) != 0);
            drawPill(c, mStart, "START", 13, (mPills & KB_START) != 0);
        }

        // The gear is drawn even while the other controls are hidden.
        drawPill(c, mGear, GEAR, 20, mGearDown);
    }

    private static int white(float a) { return Color.argb(Math.round(a * 255), 255, 255, 255); }

    private void circle(Canvas c, float x, float y, float r, float fillA, float strokeA) {
        mFill.setColor(white(fillA));
        c.drawCircle(x, y, r, mFill);
        mLine.setColor(white(strokeA));
        mLine.setStrokeWidth(2f * dp);
        c.drawCircle(x, y, r, mLine);
    }

    private void drawPill(Canvas c, RectF b, String label, float sp, boolean pressed) {
        float rr = 15f * dp;
        mFill.setColor(Color.argb(140, 38, 38, 38));     // dark, translucent frame
        c.drawRoundRect(b, rr, rr, mFill);
        mLine.setColor(white(0.25f));
        mLine.setStrokeWidth(1f * dp);
        c.drawRoundRect(b, rr, rr, mLine);
        mText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mText.setTextSize(sp * dp);
        mText.setColor(white(pressed ? 0.5f : 0.9f));
        c.drawText(label, b.centerX(), b.centerY() - (mText.descent() + mText.ascent()) / 2f, mText);
    }

    /** Nearest button hit-circle to (x,y), or -1. Generous slop, nearest wins. */
    private int buttonAt(float x, float y) {
        int best = -1;
        double bestD = 1e9;
        for (int i = 0; i < COUNT; i++) {
            double d = Math.hypot(x - cx[i], y - cy[i]);
            // A touch counts within 1.3 times the drawn radius; where two such areas overlap, the
            // closer centre wins.
            if (d < rad[i] * 1.3 && d < bestD) { best = i; bestD = d; }
        }
        return best;
    }

    private static boolean near(RectF b, float x, float y, float slop) {
        return x >= b.left - slop && x <= b.right + slop && y >= b.top - slop && y <= b.bottom + slop;
    }

    private int slotOf(int id) {
        for (int i = 0; i < MAXP; i++) if (mPtr[i] == id) return i;
        return -1;
    }

    // Claims every touch stream except one whose first DOWN hits nothing while the controls are hidden.
    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN: {
            int idx = e.getActionIndex();
            boolean ours = down(e.getPointerId(idx), e.getX(idx), e.getY(idx));
            // Only a first DOWN that hits nothing while the controls are hidden goes unclaimed,
            // which leaves that gesture to whatever lies beneath. Later fingers are always
            // claimed.
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN || mControls || ours) {
                publish();
                return true;
            }
            return false;
        }
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < e.getPointerCount(); i++)
                move(e.getPointerId(i), e.getX(i), e.getY(i));
            publish();
            return true;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP: {
            int idx = e.getActionIndex();
            up(e.getPointerId(idx), e.getX(idx), e.getY(idx), true);
            publish();
            return true;
        }
        case MotionEvent.ACTION_CANCEL:
            // A cancel releases every tracked finger with fire false, so the gear's listener is
            // not called.
            for (int i = 0; i < MAXP; i++) if (mPtr[i] >= 0) up(mPtr[i], 0, 0, false);
            publish();
            return true;
        default:
            publish();
            return true;
        }
    }

    private boolean down(int id, float x, float y) {
        // When all MAXP slots are in use, the new finger is ignored.
        int idx = slotOf(-1);
        if (idx < 0) return false;
        float slop = 8f * dp;
        int tag;
        // The order of checks sets priority: gear, then START, then BACK, then the buttons, and
        // the stick only when all of them miss.
        if (near(mGear, x, y, slop)) {                         // gear: works without controls
            mGearDown = true;
            tag = P_GEAR;
        } else if (!mControls) {
            return false;
        } else if (near(mStart, x, y, slop)) {
            pillDown(KB_START, 1);
            tag = P_START;
        } else if (near(mBack, x, y, slop)) {
            pillDown(KB_BACK, 0);
            tag = P_BACK;
        } else {
            int b = buttonAt(x, y);
            if (b >= 0) {
                // A finger held on a button records it in mOn only; publish() derives the pressed
                // state from the tracked slots.
                tag = b;
            } else if (mStickPtr < 0 && x < getWidth() * 0.5f) {
                // Floating stick anywhere in the left half, after every button missed.
                mStickPtr = id;
                // Clamp the stick centre so its field stays on screen.
                mCentreX = Math.max(x, mInL + mReach * 0.60f);
                // Only the left and bottom sides are clamped. For example, with a 58 dp reach the
                // centre stays at least 34.8 dp from each of them.
                mCentreY = Math.min(y, getHeight() - mReach * 0.60f);
                mAtX = x; mAtY = y;
                tag = -1;
            } else return false;
        }
        mPtr[idx] = id;
        mOn[idx] = tag;
        return true;
    }

    private void move(int id, float x, float y) {
        int idx = slotOf(id);
        if (idx < 0) return;
        int tag = mOn[idx];
        if (tag == -1) {
            mAtX = x; mAtY = y;                                // stick follows, never re-centres
        } else if (tag >= 0 && tag < COUNT) {
            // Sliding onto another button moves the press there. Sliding off every button keeps
            // the last one pressed.
            int b = buttonAt(x, y);                            // slide between faces; off = hold
            if (b >= 0) mOn[idx] = b;
        }
    }

    private void up(int id, float x, float y, boolean fire) {
        int idx = slotOf(id);
        if (idx < 0) return;
        int tag = mOn[idx];
        if (tag == -1) mStickPtr = -1;
        else if (tag == P_START) pillUp(KB_START, 1);
        else if (tag == P_BACK) pillUp(KB_BACK, 0);
        else if (tag == P_GEAR) {
            mGearDown = false;
            // The listener fires only if the finger lifts within 16 dp of the gear, a wider margin
            // than the 8 dp used on press.
            if (fire && near(mGear, x, y, 16f * dp) && mListener != null) {
                mListener.onSettings();
            }
        }
        mPtr[idx] = -1;
    }

    // Taps shorter than MIN_PRESS_MS stay held until that much time has passed since the press.
    private static final int MIN_PRESS_MS = 100;
    /**
     * Index 0 belongs to BACK and index 1 to START, matching the pillDown and pillUp calls.
     */
    private final long[] mPillDown = new long[2];
    private final int[] mPillSeq = new int[2];

    private void pillDown(int bit, int which) {
        mPills |= bit;
        mPillDown[which] = SystemClock.uptimeMillis();
        mPillSeq[which]++;
    }

    private void pillUp(int bit, int which) {
        long held = SystemClock.uptimeMillis() - mPillDown[which];
        // For example, a pill let go after 30 ms keeps its bit and has the release posted 70 ms
        // later.
        if (held >= MIN_PRESS_MS) {
            mPills &= ~bit;
            return;
        }
        // The sequence number drops this release if the pill was pressed again before it fires.
        int seq = mPillSeq[which];
        mUi.postDelayed(() -> {
            // Pressing again bumps mPillSeq, so an older delayed release no longer matches and
            // leaves the new press held.
            if (mPillSeq[which] == seq) {
                mPills &= ~bit;
                publish();
            }
        }, MIN_PRESS_MS - held);
    }

    /** Rebuilds the button bitmap, stick and keys and passes them to nativeTouch(). */
    private void publish() {
        // Several fingers on the same button still yield a single set bit.
        boolean[] down = new boolean[COUNT];
        for (int i = 0; i < MAXP; i++) {
            if (mPtr[i] < 0) continue;
            int t = mOn[i];
            if (t >= 0 && t < COUNT) down[t] = true;
        }

        int bm = 0;
        for (int i = 0; i < COUNT; i++) {
            mHeld[i] = down[i];
            // ANALOG maps a button index to its bit position; for example R (index 4) sets bit 7.
            if (down[i]) bm |= 1 << ANALOG[i];
        }

        // When mReach is zero nothing has been laid out, and skipping the stick avoids dividing by
        // zero.
        boolean stick = mStickPtr >= 0 && mReach > 0f;
        int sx = 0, sy = 0;
        int kb = 0;
        if (stick) {
            float nx = (mAtX - mCentreX) / mReach, ny = (mAtY - mCentreY) / mReach;
            float m = (float) Math.hypot(nx, ny);
            if (m > 1f) { nx /= m; ny /= m; }
            // Deflection is scaled to ±32767. For example, a finger half the reach to the right
            // gives nx = 0.5 and sx = 16384.
            sx = Math.round(nx * 32767f);
            sy = Math.round(-ny * 32767f);            // screen-down -> negative y
            // Direction keys past 60% of the reach.
            if (nx < -0.6f) kb |= KB_LEFT;
            if (nx > 0.6f) kb |= KB_RIGHT;
            if (ny < -0.6f) kb |= KB_UP;
            if (ny > 0.6f) kb |= KB_DOWN;
        }
        // Stick direction keys and held pill bits share one key mask.
        int keys = mPills | kb;
        JsrfActivity.nativeTouch(keys, bm, sx, sy, stick, mControls);
        invalidate();
    }
}
