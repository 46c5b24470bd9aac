/*
 * Runs the app as one scripted session: the catalog service is started, the splash screen is
 * launched, and after each step from the steps system property the activities the app starts or
 * finishes are followed and the front screen is printed as text and drawn to numbered PNG files.
 * mScreens is a stack of live activities whose top is the screen the steps act on; show() pushes
 * each newly started activity, pops finished ones and hands their results to the screen below.
 * Names in steps are looked up in the latest showing popup, then the latest dialog, then the top
 * screen.
 */
package com.valnelor.catalogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnelor.catalogs.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (mvn -Pstart): the stand-in service up, SplashScreenActivity launched as the
 * system would, each screen the app opens followed, printed and saved as a PNG under
 * target/screens. -Dsteps lists the user's taps (see README).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Top is the current screen; the bottom one is the splash or whatever replaced it.
     */
    private final ArrayDeque<Activity> mScreens = new ArrayDeque<>();
    /**
     * Last PNG number used; it keeps counting across all steps.
     */
    private int mShot;
    /**
     * Toasts already reported, so each toast is printed once.
     */
    private int mToasts;

    @Test
    public void start() throws Exception {
        TestSupport.service();
        mScreens.push(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        show("start");
        // The default empty string yields one blank step, which is skipped, so with no steps only
        // the start screen is shown; each step is trimmed, acted on, then shown under its own
        // text.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
                show(step.trim());
            }
        }
    }

    private void act(String step) {
        if (step.equals("back")) {
            mScreens.peek().onBackPressed();
            return;
        }
        if (step.startsWith("@")) {
            String[] point = step.substring(1).split(":");
            touch(mScreens.peek().getWindow().getDecorView(), Float.parseFloat(point[0]), Float.parseFloat(point[1]));
            return;
        }
        // The limit of 2 keeps any further '=' inside the typed text, and '#' is looked for only
        // in the name part; e.g. "query#2=a=b" types "a=b" into the second match of "query".
        String[] typed = step.split("=", 2);
        String[] name = typed[0].split("#", 2);
        View view = find(name[0], name.length > 1 ? Integer.parseInt(name[1]) : 1);
        // An unknown name only prints a note, so the script goes on with its next step.
        if (view == null) {
            System.out.println("!! nothing called " + typed[0] + " on this screen");
        } else if (typed.length > 1) {
            ((TextView) view).setText(typed[1]);
            ((TextView) view).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            tap(view);
        }
    }

    private static void tap(View view) {
        // Runs only while the original view isn't clickable, climbing one ancestor per round; a
        // row inside a list is then clicked through that list, which owns the item click.
        for (View row = view; !view.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            Object parent = row.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                // getPositionForView takes the list's direct child, which is why row, not view, is
                // passed.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            // The it.sephiroth AdapterView instead gets a real tap at the row's centre in the
            // list's coordinates, e.g. a row at left 300 with width 150 is tapped at x 375.
            if (parent instanceof it.sephiroth.android.library.widget.AdapterView) {
                touch((View) parent, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
                return;
            }
        }
        // Reached when the view is clickable itself or has no list ancestor.
        view.performClick();
    }

    /** A finger's tap at (x, y) of the given view. */
    private static void touch(View view, float x, float y) {
        // Down and up at the same point, 50 ms apart with no move between, so the view sees a tap
        // rather than a drag.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * count is 1-based over all matches in roots() order, so a popup's matches come before the
     * dialog's and the screen's; fewer matches than count gives null.
     */
    private View find(String name, int count) {
        List<View> matches = new ArrayList<>();
        for (View root : roots()) {
            collect(root, name, matches);
        }
        return matches.size() >= count ? matches.get(count - 1) : null;
    }

    private static void collect(View view, String name, List<View> matches) {
        // An invisible view hides its whole subtree from matching.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no id compare as the empty string; getResourceEntryName is called only for a
        // real id.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A view matches by id entry name, content description, or, for a TextView, its text or
        // hint; a parent is tested before its children, so matches come in depth-first order.
        if (name.equals(id) || name.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (name.equals(((TextView) view).getText().toString())
                || name.equals(String.valueOf(((TextView) view).getHint())))) {
            matches.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), name, matches);
            }
        }
    }

    /** The showing popup and dialog first, then the screen. */
    private List<View> roots() {
        // Only the latest popup and the latest dialog are considered, and only while they are
        // showing.
        List<View> roots = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(mScreens.peek().getWindow().getDecorView());
        return roots;
    }

    /** Lets the app work, follows the screens it opens or closes, then prints and saves each. */
    private void show(String step) throws Exception {
        // Lets the step's work run before looking for new or finished screens.
        settle();
        while (true) {
            Activity screen = mScreens.peek();
            // getNextStartedActivity consumes the intent, so each start is followed once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // An explicit start: the activity is built from the same intent with setup(); a
            // finishing screen is popped first, so a screen that replaced itself, such as the
            // splash, doesn't stay underneath.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (screen.isFinishing()) {
                    mScreens.pop();
                }
                mScreens.push(Robolectric.buildActivity(type, next).setup().get());
            } else if (next != null) {
                System.out.println("-> the app asked the system for " + next);
            } else if (screen.isFinishing() && mScreens.size() > 1) {
                mScreens.pop();
                shadowOf(mScreens.peek()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                        shadowOf(screen).getResultIntent());
            } else {
                // Nothing started or finished since the last check, so the screens have settled.
                break;
            }
            // Each change can set off more, so the app settles again before the next check.
            settle();
        }
        System.out.println("== after " + step + ": " + mScreens.peek().getClass().getSimpleName());
        // Only a toast shown since the last step is printed, and only the latest if there were
        // several.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("   (toast: " + ShadowToast.getTextOfLatestToast() + ")");
        }
        File folder = new File("target/screens");
        folder.mkdirs();
        // Each root is printed and, once laid out, drawn to its own file; zero-size roots are
        // printed but not saved. After a start shot 01.png, a step leaving a dialog over the
        // screen writes 02.png for the dialog and 03.png for the screen.
        for (View root : roots()) {
            print(root, "   ");
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(folder, String.format("%02d.png", ++mShot));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("   (picture: " + file + ")");
            }
        }
    }

    /**
     * Prints visible texts and image descriptions in depth-first order, all at one indent; an
     * invisible view skips its subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /**
     * 30 rounds, each advancing the main looper's clock by 100 ms and sleeping 100 ms of real
     * time, about 3 s of each: the clock runs delayed posts and the sleep lets background work
     * finish and post back.
     */
    private static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
