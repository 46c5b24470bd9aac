/*
 * Drives DocumentViewerActivity from a real start: the splash fills the database from the service,
 * Home's first row opens document 1001, and the viewer fetches its pages, links and thumbnails
 * from the same service. Each test then works the viewer through its views and the activity
 * controller, waiting with waitFor until images, links or lists reach the expected state. Service
 * requests are counted from mStart, taken just before the viewer starts, so only the viewer's own
 * requests are compared. closeViewer destroys the viewer after every test.
 */
package com.valnelor.catalogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valnelor.catalogs.activities.AppWebViewActivity;
import com.valnelor.catalogs.activities.DocumentViewerActivity;
import com.valnelor.catalogs.activities.HomeActivity;
import com.valnelor.catalogs.activities.SearchActivity;
import com.valnelor.catalogs.activities.SplashScreenActivity;
import com.valnelor.catalogs.adapter.DocumentPagerAdapter;
import com.valnelor.catalogs.ds.Link;
import com.valnelor.catalogs.fragments.DocumentFragment;
import com.valnelor.catalogs.stubs.CatalogService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.sephiroth.android.library.widget.HListView;
import pl.polidea.view.ZoomView;

/** The viewer's pages, links, strip, search, email and print on document 1001 (5 pages), opened from Home's Read Now. */
@RunWith(AppTestRunner.class)
public class ViewerJobsTest {
    private CatalogService mService;
    /**
     * Size of the service's request log just before the viewer started; requests() drops the
     * entries before it.
     */
    private int mStart;
    /**
     * Kept to save state, change configuration and destroy the viewer.
     */
    private ActivityController<DocumentViewerActivity> mController;
    private DocumentViewerActivity mViewer;
    private ViewPager mPager;

    /** The splash stores the service's documents; Read Now on Home's first row opens 1001. */
    private void open() {
        // The service is running before the splash starts, and the splash must start Home before
        // Home is built from that intent.
        mService = TestSupport.service();
        Intent list = TestSupport.nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, list).setup().get();
        ((ListView) home.findViewById(R.id.id_document_listview)).getChildAt(0)
                .findViewById(R.id.id_my_edition_read_now_button).performClick();
        // The first list row is document 1001, the first one stored; its Read Now button starts
        // the viewer.
        Intent intent = TestSupport.nextStarted(home);
        mStart = mService.requests().size(); // the service and its records last for the JVM
        mController = Robolectric.buildActivity(DocumentViewerActivity.class, intent).setup();
        mViewer = mController.get();
        mPager = mViewer.findViewById(R.id.id_view_pager);
        // Page 1 first shows its 150-wide thumb; a wider bitmap means the full page has arrived.
        waitFor("page 1 in full", () -> shown(R.id.id_left_image_view) > 150);
    }

    /** A viewer left alive would still take the downloads that finish during the next test. */
    @After
    public void closeViewer() {
        mController.pause().stop().destroy();
    }

    /** Also runs the looper's clock by small steps, for layout passes. */
    private static void waitFor(String what, BooleanSupplier condition) {
        TestSupport.waitUntil(what, () -> {
            // Unlike TestSupport.waitUntil alone, each round also moves the looper's clock by 20
            // ms, so delayed layout and animation posts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private View page() {
        // null until the adapter has a current fragment and that fragment has created its view.
        DocumentFragment item = ((DocumentPagerAdapter) mPager.getAdapter()).getCurrentItem();
        return item == null ? null : item.getView();
    }

    /** Width of the bitmap the current item shows: 150 for a page thumb, more for a full page. */
    private int shown(int id) {
        ImageView image = page() == null ? null : page().findViewById(id);
        // 0 when there is no page yet, no such image view, or a drawable that isn't a bitmap.
        return image != null && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The link overlays on the current item's left page (after its image and progress bar). */
    private List<View> links(int count) {
        List<View> links = new ArrayList<>();
        waitFor(count + " links", () -> {
            ViewGroup canvas = page() == null ? null : page().findViewById(R.id.id_left_canvas_layout_view);
            links.clear();
            // Children 0 and 1 are the image and progress bar; the list is rebuilt on every round,
            // so what is returned is the round that passed.
            for (int i = 2; canvas != null && i < canvas.getChildCount(); i++) {
                links.add(canvas.getChildAt(i));
            }
            // Also requires the first overlay laid out and tagged with its Link, so positions and
            // clicks can be checked.
            return links.size() == count && links.get(0).getWidth() > 0 && links.get(0).getTag() instanceof Link;
        });
        return links;
    }

    /** The viewer's requests naming part. */
    private List<String> requests(String part) {
        // Entries before mStart come from before the viewer opened; of the rest only those
        // containing part stay, e.g. "_1.jpg" leaves page 1's image requests.
        List<String> all = mService.requests();
        all.subList(0, mStart).clear();
        all.removeIf(request -> !request.contains(part));
        return all;
    }

    private void share(int item) {
        // The share icon opens a popup list; the tests use item 0 for email and item 1 for print.
        mViewer.findViewById(R.id.iv_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, item, item);
    }

    /** Touches at (x, y) after delay ms, moving to x + dx in steps. */
    private static void touch(View view, long delay, float x, float y, float dx) {
        // The gesture is placed delay ms ahead of now, so a second call with delay 200 lands 200
        // ms after the first's down; with dx 0 it is a plain tap, otherwise ten moves of dx/10,
        // e.g. dx -150 moves 15 px left every 10 ms.
        long time = SystemClock.uptimeMillis() + delay;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10 && dx != 0; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void pagesShowThumbThenFullZoomAndGoBack() {
        open();
        assertEquals(5, mPager.getAdapter().getCount());
        // Page 1's thumb is requested before its full image, each exactly once.
        assertEquals(List.of("thumb_1.jpg", "hires_1.jpg"),
                requests("_1.jpg").stream().map(r -> r.substring(r.lastIndexOf('/') + 1)).toList());
        ZoomView zoomView = (ZoomView) page();
        // The first pass zooms in, the second zooms back out.
        for (float zoom : new float[] {2, 1}) {
            touch(mPager, 0, 100, 100, 0);
            touch(mPager, 200, 100, 100, 0); // a double tap toggles the zoom
            assertEquals(zoom, zoomView.getZoom(), 0);
            touch(mPager, 0, 200, 200, -150); // a drag pans a zoomed page, else turns it
            // Zoomed, the drag pans the child left and the pager stays on item 0; unzoomed, it
            // turns to item 1.
            assertEquals(zoom > 1, zoomView.getChildAt(0).getTranslationX() < 0);
            assertEquals(zoom > 1 ? 0 : 1, mPager.getCurrentItem());
        }
        mViewer.gotoPage(5);
        waitFor("page 5 in full", () -> shown(R.id.id_left_image_view) > 150);
        mViewer.onBackPressed();
        // Back finishes the viewer with the slide-in-left and slide-out-right transition.
        assertTrue(mViewer.isFinishing());
        assertEquals(R.anim.slide_in_left, shadowOf(mViewer).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_right, shadowOf(mViewer).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void landscapeShowsSpreadsAndPagesAgree() {
        // The qualifiers are set before open(), so the viewer starts with two-page spreads: 5
        // pages make 3 items.
        RuntimeEnvironment.setQualifiers("+land");
        open();
        assertEquals(3, mPager.getAdapter().getCount());
        // Item 0 holds page 1, item k pages 2k and 2k+1; the page saved is the item's first.
        int[] items = {0, 1, 1, 2, 2}, firstPages = {1, 2, 2, 4, 4};
        for (int page = 1; page <= 5; page++) {
            mViewer.gotoPage(page);
            Bundle state = new Bundle();
            // Saving state after each jump reads the page the viewer would restore; e.g. page 3 is
            // on item 1, saved as 1, which is page 2.
            mController.saveInstanceState(state);
            assertEquals(items[page - 1], mPager.getCurrentItem());
            assertEquals(firstPages[page - 1], state.getInt("page") + 1);
        }
        // The last jump leaves item 2, so both of its pages must arrive in full.
        waitFor("pages 4 and 5 in full", () -> shown(R.id.id_left_image_view) > 150 && shown(R.id.id_right_image_view) > 150);
    }

    @Test
    public void linksAreFetchedOncePlacedHiddenAndFollowed() {
        open();
        List<View> links = links(4);
        ImageView image = page().findViewById(R.id.id_left_image_view);
        // Scales a rectangle given for a width of 768 to the bitmap, then the image matrix takes
        // it to view coordinates; e.g. a 1536-wide bitmap doubles it to 128,1200 to 1408,1360
        // before mapping.
        float toBitmap = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() / 768f;
        RectF first = new RectF(64 * toBitmap, 600 * toBitmap, 704 * toBitmap, 680 * toBitmap);
        image.getImageMatrix().mapRect(first);
        View link = links.get(0); // where the shown image has it
        // The overlay must lie within 1 px of the mapped rectangle.
        assertEquals(first.left, link.getLeft(), 1);
        assertEquals(first.top, link.getTop(), 1);
        assertEquals(first.width(), link.getWidth(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // Still fully shown 2.9 s after being placed, and hidden by 3.1 s.
        assertEquals(1f, link.getAlpha(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // settings: 3000 ms
        assertEquals(0f, link.getAlpha(), 0);

        // The third link on page 1 jumps to page 4, item 3 in portrait.
        links.get(2).performClick();
        assertEquals(3, mPager.getCurrentItem());
        mViewer.gotoPage(2);
        // Page 2's single link opens the in-app web view, with the link's address in the url
        // extra.
        links(1).get(0).performClick();
        Intent web = shadowOf(mViewer).getNextStartedActivity();
        assertEquals(AppWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://apiv1.service.example/products/rotameters.html", web.getStringExtra("url"));
        mViewer.gotoPage(1);
        links(4);
        // Back on page 1 its 4 links return after a single page request, so links are kept after
        // the first fetch.
        assertEquals(1, requests("get_page&doc_id=1001&page_num=1").size());
    }

    @Test
    public void pageStripShowsThumbsAndJumpsToTappedPage() {
        open();
        ViewGroup strip = mViewer.findViewById(R.id.id_thumb_listview);
        // The strip starts hidden and the icon shows it.
        mViewer.findViewById(R.id.iv_pdfView).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // A drawable on the third row's thumb means the thumbs have loaded.
        waitFor("thumbs", () -> strip.getChildCount() > 2
                && ((ImageView) strip.getChildAt(2).findViewById(R.id.id_thumb_page_imageview)).getDrawable() != null);
        // The position-1 row starts FIT_START; rebinding that same row as position 2 switches it
        // to FIT_CENTER, so a recycled row takes the scale type of its new position.
        ImageView odd = strip.getChildAt(1).findViewById(R.id.id_thumb_page_imageview);
        assertEquals(ImageView.ScaleType.FIT_START, odd.getScaleType());
        ((HListView) strip).getAdapter().getView(2, strip.getChildAt(1), strip);
        assertEquals(ImageView.ScaleType.FIT_CENTER, odd.getScaleType());
        View row = strip.getChildAt(2);
        // y is half the row's height, taking the row's top as 0 in the strip.
        touch(strip, 0, row.getLeft() + row.getWidth() / 2f, row.getHeight() / 2f, 0);
        // Tapping row 2 goes to item 2 and hides the strip again.
        assertEquals(2, mPager.getCurrentItem());
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void emailIsSentFromThePickedAccount() {
        open();
        // Email: the dialog's view holds the sender field first, then the recipient field.
        share(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        // Tapping the sender field starts an account picker for result with request code 3; the
        // answer below comes back as a picked account with its name in the authAccount extra,
        // which fills the field.
        fields.getChildAt(0).performClick();
        IntentForResult picker = shadowOf(mViewer).getNextStartedActivityForResult();
        assertEquals(3, picker.requestCode);
        shadowOf(mViewer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "reader@example.com"));
        assertEquals("reader@example.com", ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(1)).setText("friend@example.com");
        int sent = mService.sentEmails().size();
        // The positive button sends; the email reaches the service in the background, so the wait
        // also needs the success toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the email", () -> mService.sentEmails().size() > sent && "Send Successfully".equals(ShadowToast.getTextOfLatestToast()));
        var email = mService.sentEmails().get(sent);
        // The service records the document, recipient and sender as doc_id, send_to and send_from.
        assertEquals("1001", email.get("doc_id"));
        assertEquals("friend@example.com", email.get("send_to"));
        assertEquals("reader@example.com", email.get("send_from"));
    }

    /** Robolectric has no print service (PrintManager.print only logs), so this records the jobs. */
    @Implements(PrintManager.class)
    public static class PrintSpy {
        /**
         * Static and shared by all tests, so the print test clears it before acting.
         */
        static final List<PrintDocumentAdapter> sJobs = new ArrayList<>();

        /**
         * Replaces PrintManager.print: records the adapter and returns no PrintJob.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            sJobs.add(adapter);
            return null;
        }
    }

    @Test
    @Config(shadows = PrintSpy.class)
    public void printHandsTheCurrentPageToThePrintFramework() {
        open();
        // Cleared after open(), so only the share menu's print is counted.
        PrintSpy.sJobs.clear();
        share(1);
        assertEquals(1, PrintSpy.sJobs.size());
        // The adapter's mBitmap, read by reflection, is wider than a thumb, so the full current
        // page is printed.
        assertTrue(((Bitmap) ReflectionHelpers.getField(PrintSpy.sJobs.get(0), "mBitmap")).getWidth() > 150);
    }

    @Test
    public void searchFindsNothingOrPicksAPage() {
        open();
        mViewer.findViewById(R.id.iv_search).performClick();
        IntentForResult started = shadowOf(mViewer).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        EditText query = search.findViewById(R.id.id_search_edittext);
        ListView results = search.findViewById(R.id.id_search_listview);
        // An empty query sends no search request.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(requests("method=search").isEmpty());
        query.setText("zzz");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A real query shows a progress dialog until the service answers.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor("no hits", () -> !progress.isShowing());
        assertEquals(0, results.getCount());
        assertEquals("No results found", ((TextView) search.findViewById(R.id.id_search_empty_textview)).getText().toString());
        query.setText("ultrasonic");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("two hits", () -> results.getCount() == 2);
        // The second hit is on page 4; choosing it finishes the search with page_no 4 in its
        // result.
        results.performItemClick(null, 1, 1);
        assertTrue(search.isFinishing());
        assertEquals(4, shadowOf(search).getResultIntent().getIntExtra("page_no", 0));
        // Delivers the result as the system would; the viewer then shows page 4, item 3 in
        // portrait.
        shadowOf(mViewer).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals(3, mPager.getCurrentItem());
    }

    @Test
    public void rotationKeepsPageAndSharePopup() {
        open();
        // Page 4 is item 3 in portrait and item 2 in landscape spreads.
        mViewer.gotoPage(4);
        mViewer.findViewById(R.id.iv_share).performClick();
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the viewer, so the pager is read from the new activity.
        mController.configurationChange();
        assertEquals(2, ((ViewPager) mController.get().findViewById(R.id.id_view_pager)).getCurrentItem());
        // After 600 ms of looper time a new popup is showing, opened again by the recreated
        // viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PopupWindow after = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotSame(before, after);
        assertTrue(after.isShowing());
    }
}
