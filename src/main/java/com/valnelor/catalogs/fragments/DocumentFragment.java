/*
 * Shows one pager item inside a ZoomView: a single page in portrait, at position 0, or for a last
 * page left alone, and otherwise a landscape spread of two pages. updateUI picks the pages from
 * mPosition. updatePage then shows the full image or the thumb from disk, or asks
 * DocumentViewerActivity to download it. Once a full image is on screen, updateLinks and
 * updateLink lay clickable overlays, scaled from page coordinates, over each image. The activity
 * reports results back through downloadImageSuccess/Failure and downloadLinkSuccess, which redraw
 * this item. setDocument and setPosition must be called before onCreateView, because it calls
 * updateUI straight away.
 */
package com.valnelor.catalogs.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.activities.DocumentViewerActivity;
import com.valnelor.catalogs.adapter.DocumentPagerAdapter;
import com.valnelor.catalogs.core.AppConstants;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Link;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.ds.Size;
import com.valnelor.catalogs.utils.BitmapUtils;
import com.valnelor.catalogs.utils.BitmapWorkerTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import pl.polidea.view.ZoomView;

public class DocumentFragment extends Fragment{

    Document mDocument;
    /**
     * Pager position, not a page index. In portrait it equals the page index. In landscape,
     * position 0 shows page 0 alone and position p > 0 shows pages 2p-1 and 2p.
     */
    int mPosition;
    FrameLayout mLeftLayout;
    ImageView mLeftImageView;
    ProgressBar mLeftProgressBar;

    FrameLayout mRightLayout;
    ImageView mRightImageView;
    ProgressBar mRightProgressBar;

    /**
     * Link overlay views that are currently added to each side's layout. updateLink keeps them
     * here so it can remove them before adding fresh ones, which stops repeated calls from
     * stacking duplicates.
     */
    ArrayList<LinearLayout> mLeftLinkViews,mRightLinkViews;


    public void setPosition(int position) {
        mPosition = position;
    }

    public void setDocument(Document document) {
        mDocument = document;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment starts out marked as not visible to the user.
        setUserVisibleHint(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConstants.longInfo("onCreateView of " + mPosition);
        // The inflated layout goes inside this ZoomView, so both pages of a spread zoom and pan
        // together, up to 2x.
        ZoomView zoomView = new ZoomView(getActivity());
        zoomView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        View view = inflater.inflate(R.layout.zoomable_pager_view, container, false);
        mLeftLayout = (FrameLayout) view.findViewById(R.id.id_left_canvas_layout_view);
        mLeftImageView = (ImageView) view.findViewById(R.id.id_left_image_view);
        mLeftProgressBar = (ProgressBar) view.findViewById(R.id.id_left_progress_bar);


        mRightLayout = (FrameLayout) view.findViewById(R.id.id_right_canvas_layout_view);
        mRightImageView = (ImageView) view.findViewById(R.id.id_right_image_view);
        mRightProgressBar = (ProgressBar) view.findViewById(R.id.id_right_progress_bar);

        // These lists are recreated for each new view, before updateUI below may add link views to
        // them.
        mLeftLinkViews = new ArrayList<>();
        mRightLinkViews = new ArrayList<>();


        // This runs before the view is attached, so the image views still have zero size;
        // updateLink copes by waiting for layout.
        updateUI();
        AppConstants.longInfo("onCreateView of " + mPosition);


        zoomView.addView(view);
        zoomView.setMaxZoom(2f);
        return zoomView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any BitmapWorkerTask kept in an image view's tag is cancelled if it is still running,
        // and the tag is cleared, so no decode result reaches the destroyed view.
        if(mLeftImageView.getTag() != null) {
            BitmapWorkerTask task = (BitmapWorkerTask) mLeftImageView.getTag();
            if(!task.isCancelled()) {
                task.cancel(true);
            }
            mLeftImageView.setTag(null);
        }

        if(mRightImageView.getTag() != null) {
            BitmapWorkerTask task = (BitmapWorkerTask) mRightImageView.getTag();
            if(!task.isCancelled()) {
                task.cancel(true);
            }
            mRightImageView.setTag(null);
        }
        mLeftLinkViews.clear();
        mRightLinkViews.clear();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("SDEBUG", "onHiddenChanged: " + hidden + " mPosition :" + mPosition);
    }

    public void updateUI() {
        // Landscape example: position 3 gives indexLeft 5 and indexRight 6. With 6 pages, index 6
        // is out of range, so oddCount is set and page 5 is shown alone. Position 0 always falls
        // to the single-page branch.
        if(!AppContext.mIsPortrait && mPosition != 0) {
            Page leftPage = null, rightPage = null;
            int indexLeft = (mPosition * 2) - 1;
            int indexRight = (mPosition * 2);
            boolean oddCount = false;

            if(indexLeft < mDocument.getPages().size()) {
                leftPage = mDocument.getPages().get(indexLeft);
            }

            if(indexRight < mDocument.getPages().size()) {
                rightPage = mDocument.getPages().get(indexRight);
            } else {
                oddCount = true;
            }

            if(oddCount) {
                // No right page: the last page stands alone in the center.
                mRightLayout.setVisibility(View.GONE);
            }
            if(leftPage != null) {
                // oddCount is passed as isSingleView, so a lone left page is centred and a left
                // page in a spread is pushed against the middle.
                updatePage(leftPage, true, oddCount);
            }

            if(rightPage != null) {
                updatePage(rightPage, false, oddCount);
            }
        } else {
            mRightLayout.setVisibility(View.GONE);
            // In portrait, or at position 0, the page index equals mPosition and only the left
            // views are used.
            updatePage(mDocument.getPages().get(mPosition), true, true);
        }
    }

    /**
     * Sets the scale type first. FIT_CENTER is used for a single page; FIT_END pushes a left page
     * to the right and bottom; FIT_START pushes a right page to the left and top, so the two pages
     * meet in the middle. updateLink computes its overlay offsets with these same alignments, so
     * the two must change together.
     */
    public void updatePage(Page page, boolean isLeft, boolean isSingleView) {
        Size oSize = returnSize();
        ImageView oImageView = (isLeft) ? mLeftImageView : mRightImageView;
        ProgressBar oProgressBar = (isLeft) ? mLeftProgressBar : mRightProgressBar;

        if(isSingleView) {
            oImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else if(isLeft){
            oImageView.setScaleType(ImageView.ScaleType.FIT_END);
        } else{
            oImageView.setScaleType(ImageView.ScaleType.FIT_START);
        }

        /* Shows the full image if it is on disk and then its links (requesting them if needed).
         * Otherwise shows the thumb if it is on disk and downloads the full image,
         * or downloads the thumb first.
         */

        // Show the progress bar until the full image is displayed.
        oProgressBar.setVisibility(View.VISIBLE);
        if (new File(page.getFullImagePath()).exists()) {
            // The full image is decoded synchronously on the calling thread, at the size from
            // returnSize.
            oImageView.setImageBitmap(BitmapUtils.decodeFile(page.getFullImagePath(), oSize,false));

            oProgressBar.setVisibility(View.INVISIBLE);

            // Links are requested only when the page has none and its link status is
            // not_downloaded. sendRequestToGetLinks switches the status to downloading, so later
            // calls go to updateLinks instead of asking again.
            if(!page.getHasLinks() && page.getLinkStatus().equals(DownloadStatus.not_downloaded)) {
                sendRequestToGetLinks(mDocument.getPages().indexOf(page));
            } else {
                updateLinks();
            }
        } else if (new File(page.getThumbImagePath()).exists()) {
            oImageView.setImageBitmap(BitmapUtils.decodeFile(page.getThumbImagePath(), oSize,false));
            // The status check stops a second full-image request while one is already running;
            // downloadImage sets the status to downloading.
            if(page.getFullStatus().equals(DownloadStatus.not_downloaded)) {
                downloadImage(page, false);
            }
        } else {
            // If the thumb is already downloading, or in any state other than not_downloaded,
            // nothing is started and the progress bar stays visible.
            if(page.getThumbStatus().equals(DownloadStatus.not_downloaded)) {
                downloadImage(page, true);
            }
        }
    }

    /**
     * Bitmap decode target. Portrait, position 0 and a lone last page use the full screen size. A
     * landscape spread gets width = half of mScreenSize height and height = mScreenSize width.
     * Example: position 3 has indexLeft 5, and 5 + 2 = 7 > 6 pages means single, while 7 pages
     * means spread.
     */
    private Size returnSize() {
        if (AppContext.mIsPortrait) {
            return AppContext.mScreenSize;
        }
        int indexLeft = (mPosition * 2) - 1;

        if (mPosition == 0 || indexLeft + 2 > mDocument.getPageCount()) {
            return AppContext.mScreenSize;
        }

        return new Size((AppContext.mScreenSize.getHeight() / 2), AppContext.mScreenSize.getWidth());

    }

    public void updateLinks() {
        // (2p + 1) <= pageCount holds exactly when the right-page index 2p exists. Example: p = 3
        // with 7 pages gives a spread of pages 5 and 6; with 6 pages only page 5 is shown. A
        // spread redraws the links of both pages, whichever page's links just arrived.
        if(!AppContext.mIsPortrait && mPosition != 0 && (mPosition * 2 + 1) <= mDocument.getPageCount()) {
            mRightLayout.setVisibility(View.VISIBLE);
            updateLink(mDocument.getPages().get(((mPosition * 2) - 1)), true, false);
            updateLink(mDocument.getPages().get(mPosition * 2), false, false);
        } else {
            mRightLayout.setVisibility(View.GONE);
            Page page;
            if(AppContext.mIsPortrait || mPosition == 0) {
                page = mDocument.getPages().get(mPosition);
            } else {
                page = mDocument.getPages().get(((mPosition * 2) - 1));
            }
            updateLink(page, true, true);
        }
    }

    /**
     * Decodes only the image bounds from the file, without loading pixels. It returns null on any
     * IOException, including a missing file, and updateLink then places no links.
     */
    private Size returnBitmapSizeForSDCard(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; //inJustDecodeBounds = true,for only decoding boundary not the whole image

        try {
            FileInputStream stream = new FileInputStream(path);
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            return new Size(options.outWidth, options.outHeight);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void updateLink(final Page page, final boolean isLeft, final boolean isSingleView) {
        // Needs the activity for the overlay views' context, so it does nothing once the fragment
        // is detached.
        if(getActivity() == null) return;

        final ImageView oImageView;
        final FrameLayout oLayout;
        final ArrayList<LinearLayout> oLinkViewStore;
        if (isLeft) {
            oImageView = mLeftImageView;
            oLayout = mLeftLayout;
            oLinkViewStore = mLeftLinkViews;
        } else {
            oImageView = mRightImageView;
            oLayout = mRightLayout;
            oLinkViewStore = mRightLinkViews;
        }

        if(oImageView.getWidth() == 0 || oImageView.getHeight() == 0) {
            // Not laid out yet: place the links once the image view has its size.
            ViewTreeObserver vto = oImageView.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first so it fires only once, then the whole
                        // method is retried with the laid-out size.
                        oImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateLink(page, isLeft, isSingleView);
                    }
                });
            }
            return;

        }

        // Links are looked up by page ID; a fresh Link instance serves only to call the lookup.
        ArrayList<Link> links = new Link().readLinksForPage(page.getID());
        Size size = new Size(oImageView.getWidth(), oImageView.getHeight());

        for (LinearLayout layoutView : oLinkViewStore) {
            FrameLayout parent = (FrameLayout) layoutView.getParent();
            parent.removeView(layoutView);
        }
        oLinkViewStore.clear();

        Size imageSize = null;
        // Prefers the dimensions of the bitmap on screen, which may be the thumb. It falls back to
        // the full image file's bounds when the view has no BitmapDrawable or that drawable has no
        // bitmap.
        BitmapDrawable bitmapDrawable = (BitmapDrawable)oImageView.getDrawable();
        if(bitmapDrawable==null){
            imageSize = returnBitmapSizeForSDCard(page.getFullImagePath());
        }else{
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if(bitmap!=null){
                imageSize = new Size(bitmap.getWidth(), bitmap.getHeight());
            }else{
                imageSize = returnBitmapSizeForSDCard(page.getFullImagePath());
            }
        }
        if(imageSize == null) {
            return;
        }
        // From here on, size is used as the width and height the image takes up inside the view.
        size = BitmapUtils.findBitmapSizeForView(size, imageSize);

        int xOffset = 0 , yOffset = 0;

        // The offsets match updatePage's scale types. FIT_CENTER splits the slack in half. FIT_END
        // puts all the slack before the left page. FIT_START leaves the right page at 0. Example:
        // a 600-wide view with a 450-wide image gives an x offset of 75 when centred, 150 for a
        // left page and 0 for a right page.
        if(isSingleView) {
            if(AppContext.mIsPortrait) {
                xOffset = (oImageView.getWidth() - size.getWidth()) / 2;
                yOffset = (oImageView.getHeight() - size.getHeight()) / 2;
            } else {
                xOffset = (oImageView.getWidth() - size.getWidth()) / 2;
                yOffset = (oImageView.getHeight() - size.getHeight()) / 2;
            }
        } else {
            xOffset = isLeft ? oImageView.getWidth() - size.getWidth() : 0;
            yOffset = isLeft ? oImageView.getHeight() - size.getHeight() : 0;
        }

        // Maps page coordinates to on-screen pixels. Example: a displayed width of 450 and a page
        // width of 900 give 0.5, so a link at startX 200 gets a left margin of 100 plus xOffset.
        float xScalingFactor = ((float) size.getWidth()) / page.getWidth();
        float yScalingFactor = ((float) size.getHeight()) / page.getHeight();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        for (Link aLink : links) {
            if(getActivity() == null) return;
            final LinearLayout linkLay = new LinearLayout(getActivity());

            FrameLayout.LayoutParams frameLayoutParams =
                    new FrameLayout.LayoutParams(
                            (int)(aLink.getWidth() * xScalingFactor),
                            (int)(aLink.getHeight() * yScalingFactor));


            frameLayoutParams .leftMargin = (int)(aLink.getStartX() * xScalingFactor)+xOffset;
            if(AppContext.mIsPortrait) {
                frameLayoutParams .topMargin = (int)(aLink.getStartY() * yScalingFactor)+yOffset;
            } else {
                frameLayoutParams .topMargin = (int)(aLink.getStartY() * yScalingFactor)+yOffset;
            }

            linkLay.setLayoutParams(frameLayoutParams);

            if(aLink.getColor() != null) {

                // Opacity becomes the alpha byte of an ARGB colour. Example: opacity 128 gives
                // "80", so colour "#FF0000" becomes "#80FF0000"; opacity 10 gives "a", padded to
                // "0a".
                String opacityStr = Integer.toHexString((int)aLink.getOpacity());
                if(opacityStr.length() == 1){
                    // A single hex digit is not a valid alpha byte; pad it with a zero.
                    opacityStr = "0"+opacityStr;
                }
                linkLay.setBackgroundColor(Color.parseColor("#"+opacityStr+aLink.getColor().replace("#","")));
                // Hide the link highlight after the document's link duration.
                final long linkDuration = mDocument.getLinkDuration();
                // After linkDuration milliseconds the highlight turns fully transparent, but the
                // overlay stays in place and still takes clicks.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        linkLay.setAlpha(0f);
                    }
                }, linkDuration);

            }
            // The Link is kept in the tag so the shared click logic can read it from the clicked
            // view.
            linkLay.setTag(aLink);

            oLinkViewStore.add(linkLay);
            oLayout.addView(linkLay);

            linkLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Link link = (Link) view.getTag();
                    // Link type 2 jumps to a page, type 0 opens an external link.
                    if(link.getLinkType() == 2) {
                        if(link.getURL() != null && link.getURL().length() > 0) {
                            // For this link type the URL field holds the target page number; link
                            // types other than 0 and 2 do nothing on click.
                            int page = Integer.parseInt(link.getURL());
                            ((DocumentViewerActivity) getActivity()).gotoPage(page);
                        }
                    } else if(link.getLinkType() == 0) {
                        if(link.getURL() != null && link.getURL().length() > 0) {
                            String urlString = link.getURL();
                            ((DocumentViewerActivity) getActivity()).gotoLink(urlString);
                        }
                    }
                }
            });
        }
    }
    /**
     * Builds the URL as base URL + "/" + image name, and marks the page as downloading before
     * handing the work to the activity, which stops updatePage from asking again.
     */
    private void downloadImage(Page page, boolean isThumb) {
        String url, imagePathToSave;
        if(isThumb) {
            url = mDocument.getBaseURL() + "/" + page.getThumbImageName();
            imagePathToSave = page.getThumbImagePath();
            page.setThumbStatus(DownloadStatus.downloading);
        } else {
            url = mDocument.getBaseURL() + "/" + page.getHiResImageName();
            imagePathToSave = page.getFullImagePath();
            page.setFullStatus(DownloadStatus.downloading);
        }
        ((DocumentViewerActivity) getActivity()).downloadImage(page, url, imagePathToSave, isThumb);
    }

    /**
     * Redraws only when the downloaded page is one this item shows.
     */
    public void downloadImageSuccess(Page page, boolean isThumb) {
        // The page index is mapped to a pager position by DocumentPagerAdapter, so in a spread a
        // download for either page redraws this item.
        if(DocumentPagerAdapter.getPositionForPage(mDocument.getPages().indexOf(page)) == mPosition) {
            updateUI();
        }
    }

    public void downloadImageFailure(Page page, boolean isThumb) {
        // A failure redraws the same way; whether another download starts depends on the status
        // that updatePage then finds on the page.
        if(DocumentPagerAdapter.getPositionForPage(mDocument.getPages().indexOf(page)) == mPosition) {
            updateUI();
        }
    }

    public void sendRequestToGetLinks(int pageIndex) {
        Page page = mDocument.getPages().get(pageIndex);
        // Marking the page as downloading keeps updatePage from sending the same request again.
        page.setLinkStatus(DownloadStatus.downloading);

        ((DocumentViewerActivity) getActivity()).downloadLink(mDocument, pageIndex);
    }

    /**
     * The arguments are ignored; the links of whatever pages this item shows are rebuilt.
     */
    public void downloadLinkSuccess(Document document, int position) {
        if (getActivity() != null) {
            updateLinks();
        }
    }

    public void downloadLinkFailure(Document document, int position){
    }

    /**
     * Converts using the system display density and truncates. Example: 10 dp at density 2.0 gives
     * 20 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }
}
