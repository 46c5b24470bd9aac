/*
 * Shows a catalog document as a swipeable pager of page fragments with a horizontal thumbnail
 * strip, and offers search, email sharing, printing and social sharing of the current page. Page
 * images and page links are fetched by two headless fragments kept under fixed tags. Their
 * callbacks update each Page's download status, then refresh the matching pager fragment when it
 * lies within one item of the current one, and for thumbnails also refresh the matching strip row.
 * Page numbers are 1-based and page indexes 0-based. Pager items map to pages by orientation: one
 * page per item in portrait, and in landscape item 0 holds page 1 and each later item k holds
 * pages 2k and 2k+1.
 */
package com.valnelor.catalogs.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.valnelor.catalogs.R;
import com.valnelor.catalogs.adapter.ContextMenuAdapter;
import com.valnelor.catalogs.adapter.DocumentPagerAdapter;
import com.valnelor.catalogs.adapter.PageThumbAdapter;
import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.core.Enum.DownloadStatus;
import com.valnelor.catalogs.customviews.ContextMenuItem;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.ds.Size;
import com.valnelor.catalogs.fragments.DocumentFragment;
import com.valnelor.catalogs.fragments.PageImageDownloaderFragment;
import com.valnelor.catalogs.fragments.PageLinkDownloaderFragment;
import com.valnelor.catalogs.utils.BitmapUtils;
import com.valnelor.catalogs.utils.FacebookUtils;
import com.valnelor.catalogs.web.BreakParsingException;
import com.valnelor.catalogs.web.WebService;
import com.facebook.Session;
import com.google.android.gms.common.AccountPicker;
import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements both downloader callbacks, so the headless fragments report finished or failed
 * downloads back into this activity.
 */
public class DocumentViewerActivity extends BaseActivity implements PageImageDownloaderFragment.PageImageDownloadCallback, PageLinkDownloaderFragment.PageLinkDownloadCallback {
    private static final String IMAGE_DOWNLOAD_FRAGMENT = "page_image_download_fragment";
    private static final String LINK_DOWNLOAD_FRAGMENT = "link_download_fragment";
    /**
     * Request code for the search screen; onActivityResult treats every other code as a Facebook
     * result.
     */
    private static int SEARCH_REQUEST_CODE = 1;
    public static int FACEBOOK_AUTH_REQUEST_CODE = 2;
    private ViewPager mPager;
    private Document mDocument;
    private DocumentPagerAdapter mPagerAdapter;
    private PageImageDownloaderFragment mImageDownloadFragment;
    private PageLinkDownloaderFragment mLinkDownloadFragment;
    FacebookUtils mFBUtils;

    private ImageView mTileButton;
    private ImageView mShareButton;
    private ImageView mListViewDirect;
    /**
     * Set from restored state when the share popup was open at save time; onResume reopens the
     * popup once and then clears the flag.
     */
    private boolean shouldShowPopup;

    private HListView mListview;
    private PopupWindow mShareWindow;


    /**
     * Share text reused by the Twitter intent, the tweet URL fallback and the Pinterest
     * description.
     */
    private String mTwitterMessage = "I would like for you to view this digital edition.";
    /**
     * Store listing prefix given to Pinterest as the pin's link; this class appends nothing to it.
     */
    private String mAppURL = "http://play.google.com/store/apps/details?id=";
    String dirPath;
    File file;
    String fileName;
    String url = "https://docs.epaperflip.com/Acme/Acme-Catalog/2330730f-fede-4c48-ad04-a7d30144a615/ZPage_1.jpg";
    private AlertDialog.Builder alert;
    /**
     * Sender field of the email dialog, kept as a field so the account picker result in
     * onActivityResult can fill it; it stays null until the dialog has been shown.
     */
    private EditText text_from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_view);
        PinIt.setPartnerId("YOUR_PINTEREST_PARTNER_ID");
        // A missing extra gives -1, which is passed on unchanged as the id to read.
        long documentID = getIntent().getLongExtra("document_id", -1L);
        mDocument = new Document().readDocumentForID(documentID);
        mFBUtils = new FacebookUtils();
        mFBUtils.onCreate(this, savedInstanceState);
        // Runs before the thumbnail adapter is created, because that adapter's download callback
        // goes through mImageDownloadFragment.
        initializeFragments();
        AndroidNetworking.initialize(getApplicationContext());
        dirPath = Environment.getExternalStorageDirectory() + "";
        fileName = "image.jpg";
        file = new File(dirPath, fileName);
        setTitleBarView();
        setToolbar();

        mListview = (HListView) findViewById(R.id.id_thumb_listview);
        PageThumbAdapter listAdapter = new PageThumbAdapter(this,0, new PageThumbAdapter.PageThumbAdapterListener() {
            @Override
            protected void onDownloadImage(Page page) {
                // The thumbnail URL is the document base URL, a slash and the thumb file name,
                // saved to the thumb path. isThumb is true, so the callback marks the thumb status
                // and reloads the strip row.
                downloadImage(page, mDocument.getBaseURL() + "/" +  page.getThumbImageName(), page.getThumbImagePath(), true);
            }
        });

        listAdapter.addAll(mDocument.getPages());

        mListview.setDividerWidth(5);
        mListview.setAdapter(listAdapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // Clicking the tile button toggles the strip, so choosing a thumbnail closes the
                // open strip before the jump.
                if(mTileButton != null)
                {
                    mTileButton.performClick();
                }
                // Strip positions are 0-based page indexes, while gotoPage takes a 1-based number;
                // e.g. the third thumbnail (position 2) opens page 3.
                gotoPage(position + 1);
            }
        });

        mPager = (ViewPager) findViewById(R.id.id_view_pager);
        // The pager adapter is built from the same Document as the strip, so strip positions, page
        // indexes and adapter positions all refer to one page list.
        mPagerAdapter = new DocumentPagerAdapter(getSupportFragmentManager(), mDocument);
        mPager.setAdapter(mPagerAdapter);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The newly selected fragment refreshes its links; when the adapter returns null
                // for the position, nothing is refreshed.
                DocumentFragment fragment = mPagerAdapter.getFragmentAtPosition(position);

                if(fragment != null)
                {
                    fragment.updateLinks();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if(savedInstanceState != null)
        {
            // The saved value is a 0-based page index, turned back into a 1-based number for
            // gotoPage; e.g. a saved 4 reopens page 5. An index of 0, or the missing default of
            // -1, skips the jump.
            int page = savedInstanceState.getInt("page", -1);
            if(page > 0)
            {
                gotoPage(page + 1);
            }

            shouldShowPopup = savedInstanceState.getBoolean("share_showing", false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        mFBUtils.onSaveInstanceState(savedInstanceState);

        // A showing PopupWindow is dismissed before state is saved, and only the flag is stored,
        // so onResume can rebuild the popup.
        if(mShareWindow != null && mShareWindow.isShowing())
        {
            mShareWindow.dismiss();
            savedInstanceState.putBoolean("share_showing", true);
            mShareWindow = null;
        }

        // Saves the index of the first page shown in the current item, so the same page is reached
        // in whichever orientation the activity is recreated. E.g. landscape item 2 saves index 3
        // (page 4), which portrait restores as item 3.
        savedInstanceState.putInt("page", mDocument.getPages().indexOf(getCurrentPage(mPager.getCurrentItem())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SEARCH_REQUEST_CODE) {

            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // page_no is a 1-based page number; a missing extra gives -1, and -1 or 0
                    // causes no jump.
                    int pageNumber = data.getIntExtra("page_no", -1);

                    if (pageNumber > 0) {
                        gotoPage(pageNumber);
                    }
                }
            }
        } else {
            // Every other request code, including the account picker's 3, is handed to the
            // Facebook helper and then to the active Facebook session.
            mFBUtils.onActivityResult(requestCode, resultCode, data);
            Session.getActiveSession().onActivityResult(this, requestCode,
                    resultCode, data);
        }

        // Code 3 is the account picker started from the email dialog. The chosen account name
        // comes back in the authAccount extra and fills the sender field if the dialog has created
        // it.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            String accountName = data.getStringExtra("authAccount");
            if (text_from != null) {
                text_from.setText(accountName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, so the slide animation replaces the default transition
        // for the finishing activity.
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each lifecycle step is forwarded to the Facebook helper, matching the onCreate,
        // onSaveInstanceState and onActivityResult forwarding.
        mFBUtils.onResume();

        if(shouldShowPopup)
        {
            // The share button click is posted 500 ms later instead of running inside onResume,
            // and the flag is cleared only after the click has run.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mShareButton.performClick();
                    shouldShowPopup = false;
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mFBUtils.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mFBUtils.onPause();
    }

    /**
     * Looks up the two headless download fragments by tag and creates and adds one only when none
     * exists. A recreated activity therefore reuses the fragments the FragmentManager restored
     * instead of adding duplicates.
     */
    private void initializeFragments()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mImageDownloadFragment = (PageImageDownloaderFragment) fragmentManager.findFragmentByTag(IMAGE_DOWNLOAD_FRAGMENT);

        if(mImageDownloadFragment == null)
        {
            mImageDownloadFragment = new PageImageDownloaderFragment();
            fragmentManager.beginTransaction().add(mImageDownloadFragment, IMAGE_DOWNLOAD_FRAGMENT).commit();
        }

        mLinkDownloadFragment= (PageLinkDownloaderFragment) fragmentManager.findFragmentByTag(LINK_DOWNLOAD_FRAGMENT);

        if(mLinkDownloadFragment == null)
        {
            mLinkDownloadFragment = new PageLinkDownloaderFragment();
            fragmentManager.beginTransaction().add(mLinkDownloadFragment, LINK_DOWNLOAD_FRAGMENT).commit();
        }
    }

    /**
     * Builds a new popup on each call, with two entries whose list positions drive the click
     * handler: 0 is Email, 1 is Print. The window is stored in mShareWindow so onSaveInstanceState
     * can check whether it is showing.
     */
    private void showSharePopup(View anchor) {
        mShareWindow = new PopupWindow(this);

        View popupLayout = getLayoutInflater().inflate(R.layout.share_popup_list_layout, null);

        ListView contextList = (ListView) popupLayout.findViewById(R.id.listView_context_menu);
        ArrayList<ContextMenuItem> listItems = new ArrayList<>();
        listItems.add(new ContextMenuItem(getResources().getDrawable(R.drawable.email), "Email"));
        listItems.add(new ContextMenuItem(getResources().getDrawable(R.drawable.print), "Print"));
        contextList.setAdapter(new ContextMenuAdapter(this, listItems));
        contextList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the chosen action opens its own dialog or screen.
                mShareWindow.dismiss();
                if (position == 0) {
                    shareViaEmail();
                } else if (position == 1) {
                    printPage();
                }
            }
        });

        mShareWindow.setFocusable(true);
        mShareWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mShareWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mShareWindow.setOutsideTouchable(true);
        mShareWindow.setContentView(contextList);

        // Shown centered in the anchor view's window rather than beside the anchor, with zero
        // offsets.
        mShareWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    /**
     * Wires the custom toolbar. Back finishes, share opens the popup, the tile button toggles the
     * thumbnail strip and search opens the search screen. The list button, set to GONE here, jumps
     * to the document's table-of-contents target page.
     */
    private void setToolbar() {

        ImageView back = (ImageView) findViewById(R.id.iv_back);
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.ll_back);
        mTileButton = (ImageView) findViewById(R.id.iv_pdfView);
        mShareButton = (ImageView) findViewById(R.id.iv_share);
        ImageView searchButton = (ImageView) findViewById(R.id.iv_search);
        mListViewDirect = (ImageView) findViewById(R.id.iv_listview);
        mTileButton.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        mListViewDirect.setVisibility(View.GONE);

        registerForContextMenu(mShareButton);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePopup(mShareButton);

            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListViewDirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog stays up through the request and the parse; it is hidden in
                // onWebFailure or in ParseTask.onPostExecute.
                showProgressDialog("Loading..");
                // The document is requested by its doc id, and the XML reply is handed to
                // ParseTask so parsing runs off the main thread.
                String url = "http://apiv1.dcatalog.com/AglService.ashx?method=get_document&doc_id=" + mDocument.getDocID();
                WebService webService = new WebService(url);
                webService.getRequest(webService.new WebResultsHandler() {
                    @Override
                    protected void onWebSuccess(String xml) {
                        ParseTask parseTask = new ParseTask();
                        parseTask.execute(xml);
                    }

                    @Override
                    protected void onWebFailure(String error) {
                        hideProgressDialog();
                    }
                });

            }
        });
        mTileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state mirrors whether the strip is visible, so the same
                // click both shows and hides it.
                if (mTileButton.isSelected()) {
                    mListview.setVisibility(View.GONE);
                    mTileButton.setSelected(false);
                } else {
                    mListview.setVisibility(View.VISIBLE);
                    mTileButton.setSelected(true);
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchView();
            }
        });

    }

    /**
     * Hides the support action bar when it exists and is showing; the toolbar views wired in
     * setToolbar take its place.
     */
    private void setTitleBarView() {

        if (getSupportActionBar() != null) {
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Converts a 1-based page number to a pager item, without animating the scroll. Portrait shows
     * one page per item, so page 5 is item 4. In landscape integer division pairs the pages: page
     * 1 is item 0, pages 2 and 3 are item 1, and page 5 is item 2.
     */
    public void gotoPage(int pageNumber)
    {
        if (AppContext.mIsPortrait) {
            mPager.setCurrentItem(pageNumber - 1, false);
        } else {
            mPager.setCurrentItem(pageNumber / 2, false);
        }
    }

    public void gotoLink(String url)
    {
        // Opens a link from a page in the in-app web view, passing the address as the url extra.
        Intent intent = new Intent(this, AppWebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void showSearchView() {
        // The search screen gets the document's id and is started for a result, so the chosen page
        // returns through onActivityResult.
        Intent intent = new Intent(DocumentViewerActivity.this, SearchActivity.class);
        intent.putExtra("document_id", mDocument.getID());
        startActivityForResult(intent, SEARCH_REQUEST_CODE);
    }

    /**
     * Inverse of gotoPage: returns the first page an item shows. Portrait uses the item as the
     * index. In landscape item 0 is index 0 and item k is index 2k-1; e.g. item 3 gives index 5
     * (page 6).
     */
    private Page getCurrentPage(int index)
    {
        Page page;

        if (AppContext.mIsPortrait) {
            page = mDocument.getPages().get(index);
        } else {

            if (index == 0)
            {
                page = mDocument.getPages().get(0);
            }
            else
            {
                page = mDocument.getPages().get(index * 2 - 1);
            }

        }

        return page;
    }

    private void postToFacebook() {
        Page page = getCurrentPage(mPager.getCurrentItem());

        // Shares the normal-size image URL of the current page through the Facebook helper.
        mFBUtils.shareToFacebook(mDocument.getBaseURL() + "/" + page.getNormalImageName());
    }

    /**
     * Builds a dialog with sender and recipient fields. Tapping the sender field opens the Google
     * account picker (request code 3), and its cursor is hidden. SEND asks the server to mail the
     * document to the recipient and parses the XML reply in SendEmailParseTask; a failed request
     * shows a toast.
     */
    public void shareViaEmail() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Acme");
        LinearLayout linearLayout = new LinearLayout(this);
        final EditText text_to = new EditText(this);
        // Assigned to the field rather than a local, so onActivityResult can write the picked
        // account into it.
        text_from = new EditText(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        text_from.setCursorVisible(false);
        text_from.setHint("From:-");
        text_to.setHint("To:-");
        text_to.setTextSize(15);
        text_from.setTextSize(15);
        linearLayout.addView(text_from);
        linearLayout.addView(text_to);
        text_from.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only accounts of type com.google are offered by the picker.
                Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                        new String[]{"com.google"}, false, null, null, null, null);

                startActivityForResult(intent, 3);

            }
        });
        alert.setView(linearLayout);
        alert.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both addresses are URI-encoded, so characters such as + or & cannot break the
                // query string.
                String url = "https://api.epaperflip.com/AglService.ashx?method=send_email_android&doc_id=" + mDocument.getDocID() + "&send_to=" + Uri.encode(text_to.getText().toString()) + "&appid=YOUR_APP_ID" + "&send_from=" + Uri.encode(text_from.getText().toString());
                Log.e("ws", "onClick:" + "https://api.epaperflip.com/AglService.ashx?method=send_email_android&doc_id=" + mDocument.getDocID() + "&send_to=" + text_to.getText().toString() + "&appid=YOUR_APP_ID");
                WebService webService = new WebService(url);
                webService.getRequest(webService.new WebResultsHandler() {
                    @Override
                    protected void onWebSuccess(String xml) {
                        //Data Read from Server side
                        //Parsing the XML data here

                        Log.e("req", "onWebSuccess: " + xml);
                        SendEmailParseTask parseTask = new SendEmailParseTask();
                        parseTask.execute(xml);
                    }

                    @Override
                    protected void onWebFailure(String error) {
                        Toast.makeText(DocumentViewerActivity.this, "Send Failed", Toast.LENGTH_SHORT).show();
                    }
                });
                // The dialog closes at once; the outcome is reported later by a toast from the
                // request callbacks or from the parse task.
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();


    }

    /**
     * Shares the current page's local full image directly with an installed Twitter app when one
     * is found; otherwise it opens the web tweet page.
     */
    private void shareViaTwitter()
    {
        Page page = getCurrentPage(mPager.getCurrentItem());

        try
        {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The intent is typed text/plain only for the lookup of a matching app; once one is
            // found the type becomes image/jpeg.
            sharingIntent.setType("text/plain");
            ComponentName componentName = getActivityName("twitter", sharingIntent);

            if (componentName != null)
            {
                sharingIntent.setType("image/jpeg");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(page.getFullImagePath())));
                sharingIntent.setComponent(componentName);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mTwitterMessage));
                startActivity(sharingIntent);
            }
            else
            {
                // When no app matches, control is sent into the catch block, which also handles
                // any failure while starting the share.
                throw new ActivityNotFoundException();
            }
        }
        catch (Exception e)
        {
            // Falls back to the web tweet intent carrying the message and the page's normal image
            // URL, opened by whatever app handles ACTION_VIEW.
            Uri shareUri = Uri.parse("https://twitter.com/intent/tweet?text=" + mTwitterMessage + "&url=" + mDocument.getBaseURL() + "/" + page.getNormalImageName());
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, shareUri);
            startActivity(urlIntent);
        }
    }

    private void shareViaPinterest()
    {
        // Pins the current page's normal image URL with the share message and the store link, and
        // reports completion, failure or an exception in a dismissive alert.
        Page page = getCurrentPage(mPager.getCurrentItem());
        PinIt pinIt = new PinIt();
        pinIt.setImageUrl(mDocument.getBaseURL()+ "/" + page.getNormalImageName());
        pinIt.setDescription(mTwitterMessage);
        pinIt.setUrl(mAppURL);
        pinIt.setListener(new PinItListener() {
            @Override
            public void onComplete(boolean completed) {
                if(completed)
                {
                    showDismissiveAlerts("Shared to Pinterest!", false);
                }
                else
                {
                    showDismissiveAlerts("Share Failed!", false);
                }
            }

            @Override
            public void onException(Exception e) {
                super.onException(e);
                showDismissiveAlerts("Failed to pin : " + e.getLocalizedMessage(), false);
            }

            @Override
            public void onStart() {
                super.onStart();
            }
        });
        pinIt.doPinIt(this);
    }

    private ComponentName getActivityName(String packageActivityName, Intent intent)
    {
        // Returns the first activity that can handle the intent and whose class name contains the
        // given text as a plain substring; e.g. "twitter" matches any class name that holds that
        // word. Returns null when none matches, including when the result list is empty.
        List<ResolveInfo> resList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ComponentName componentName = null;
        int count = resList.size();

        for (int i = 0; i < count; i++)
        {
            ResolveInfo info = resList.get(i);

            if (info.activityInfo.name.contains(packageActivityName))
            {
                componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                break;
            }
        }

        return componentName;
    }

    public void printPage()
    {
        // Decodes the current page's full image, scaled to the pager's size, from
        // getFullImagePath, so that file must already be on disk. The image is printed with
        // PrintHelper when the system supports printing; otherwise its path is handed to
        // PrintDialogActivity as a jpeg URI.
        Bitmap bitmap = BitmapUtils.decodeFile(getCurrentPage(mPager.getCurrentItem()).getFullImagePath(), new Size(mPager.getWidth(), mPager.getHeight()), false);

        PrintHelper photoPrinter = new PrintHelper(this);

        if(PrintHelper.systemSupportsPrint()) {
            photoPrinter.printBitmap("test print", bitmap);
        } else {
            Intent printIntent = new Intent(this, PrintDialogActivity.class);
            printIntent.setDataAndType(Uri.parse(getCurrentPage(mPager.getCurrentItem()).getFullImagePath()), "image/jpeg");
            startActivity(printIntent);
        }
    }

    //fragment interaction

    public void downloadImage(Page page, String url, String path, boolean isThumb)
    {
        // Requests go through the headless fragment, which reports back through the
        // PageImageDownloadCallback methods this activity implements.
        mImageDownloadFragment.downloadPageImage(path, url, page, isThumb);
    }


    @Override
    public void onPageImageDownloadSuccess(Page page, boolean isThumb) {

        // Marks only the requested size as downloaded, because thumb and full image track separate
        // statuses.
        if(isThumb)
        {
            page.setThumbStatus(DownloadStatus.downloaded);
        }
        else
        {
            page.setFullStatus(DownloadStatus.downloaded);
        }

        // Only pages in or beside the current item are pushed to a fragment; pages farther away
        // only get the status change.
        if(isVisibleFragment(mDocument.getPages().indexOf(page)))
        {
            // The fragment is fetched through the adapter at the item showing the page. It is only
            // updated while attached, because a detached fragment has no activity to draw into.
            DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, DocumentPagerAdapter.getPositionForPage(mDocument.getPages().indexOf(page)));

            if(fragment.getActivity() != null)
            {
                fragment.downloadImageSuccess(page, isThumb);
            }
        }

        // Thumbnail results also refresh the page's row in the strip, whatever the pager position.
        if(isThumb)
        {
            reloadSingleRow(mDocument.getPages().indexOf(page));
        }
    }

    @Override
    public void onPageImageDownloadFailure(String error, Page page, boolean isThumb) {

        // Failure is recorded per size as not_downloaded; unlike the success path, no strip row is
        // refreshed.
        if(isThumb)
        {
            page.setThumbStatus(DownloadStatus.not_downloaded);
        }
        else
        {
            page.setFullStatus(DownloadStatus.not_downloaded);
        }

        if(isVisibleFragment(mDocument.getPages().indexOf(page)))
        {
            DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, DocumentPagerAdapter.getPositionForPage(mDocument.getPages().indexOf(page)));

            if(fragment.getActivity() != null)
            {
                fragment.downloadImageFailure(page, isThumb);
            }
        }
    }

    public void downloadLink(Document document, int pageIndex)
    {
        // Link downloads are addressed by document and 0-based page index rather than by a Page
        // object.
        mLinkDownloadFragment.downloadPageLink(document, pageIndex);
    }

    @Override
    public void onPageLinkDownloadSuccess(Document document, int pageIndex) {
        Page page = document.getPages().get(pageIndex);
        // The index is 0-based into the document's page list, and the status is set before the
        // visible fragment is told.
        page.setLinkStatus(DownloadStatus.downloaded);

        if(isVisibleFragment(pageIndex))
        {
            DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, DocumentPagerAdapter.getPositionForPage(pageIndex));

            if(fragment.getActivity() != null)
            {
                fragment.downloadLinkSuccess(document, pageIndex);
            }
        }
    }

    @Override
    public void onPageLinkDownloadFailure(String error, Document document, int pageIndex) {
        Page page = document.getPages().get(pageIndex);
        page.setLinkStatus(DownloadStatus.not_downloaded);

        if(isVisibleFragment(pageIndex))
        {
            DocumentFragment fragment = (DocumentFragment) mPagerAdapter.instantiateItem(mPager, DocumentPagerAdapter.getPositionForPage(pageIndex));

            if(fragment.getActivity() != null)
            {
                fragment.downloadLinkFailure(document, pageIndex);
            }
        }
    }

    //helper methods

    public  boolean isVisibleFragment(int position)
    {
        // Treats a page as visible when its item is the current pager item or one on either side,
        // i.e. a difference of -1, 0 or 1. In portrait the page index is the item, so with item 5
        // current, indexes 4 to 6 qualify.
        boolean isVisible = false;

        if(AppContext.mIsPortrait)
        {
            if((position - mPager.getCurrentItem() > -2) && (position - mPager.getCurrentItem() < 2))
            {
                isVisible = true;
            }
        }
        else
        {
            // In landscape two pages share an item, so the item showing the page is compared.
            int fragmentIndex = DocumentPagerAdapter.getPositionForPage(position);

            if((fragmentIndex - mPager.getCurrentItem() > -2) && (fragmentIndex - mPager.getCurrentItem() < 2))
            {
                isVisible = true;
            }
        }

        return isVisible;
    }

    public void reloadSingleRow(int position)
    {
        // Rebinds one strip row in place only when it is on screen. The child index is the
        // position minus the first visible position; e.g. first visible 3 and position 5 give
        // child 2. Passing that child as the convert view lets the adapter update the row without
        // refreshing the whole list.
        int start = mListview.getFirstVisiblePosition();
        int end = mListview.getLastVisiblePosition();

        Log.e("-------------", "--------------444444444----" + start + "---" + end);
        Log.e("-------------", "--------------444444444----: "+ position);

        if (position >= start && position <= end) {
            View view = mListview.getChildAt(position - start);

            if (mListview.getAdapter() != null)
            {
                mListview.getAdapter().getView(position, view, mListview);
            }
        }
    }
    /**
     * Parses the email service's XML reply on a background thread, logging each start element,
     * then shows a success toast on the main thread.
     */
    class SendEmailParseTask extends AsyncTask<String, Void, Integer> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            final int value[] = {0};
            String result = params[0];
            SAXParserFactory spf = SAXParserFactory.newInstance();

            try {
                SAXParser sp = spf.newSAXParser();

                XMLReader xmlReader = sp.getXMLReader();
                // Do not resolve external entities from the server response
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DefaultHandler dh = new DefaultHandler() {
                    @Override
                    public void characters(char[] ch, int start, int length) throws SAXException {

                    }

                    @Override
                    public void endElement(String uri, String localName, String name) throws SAXException {

                    }

                    @Override
                    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

                        Log.e("525252", "startElement: " + uri);
                        Log.e("525252", "startElement: " + localName);
                        Log.e("525252", "startElement: " + name);
                        Log.e("525252", "startElement: " + attributes);
                    }
                };

                xmlReader.setContentHandler(dh);
                xmlReader.parse(new InputSource(new StringReader(result)));
            }
            catch (BreakParsingException e)
            {

            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
            }
            catch (SAXException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return value[0];
        }

        @Override
        protected void onPostExecute(Integer value) {
            Toast.makeText(DocumentViewerActivity.this, "Send Successfully", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Finds the table-of-contents target page in the document XML on a background thread, then
     * jumps to it and hides the progress dialog on the main thread.
     */
    class ParseTask extends AsyncTask<String, Void, Integer> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // A single-element array is used because the anonymous handler can only capture
            // effectively final locals but must store the number it finds.
            final int pageNumber[] = {0};
            String result = params[0];
            SAXParserFactory spf = SAXParserFactory.newInstance();

            try {
                SAXParser sp = spf.newSAXParser();

                XMLReader xmlReader = sp.getXMLReader();
                // Do not resolve external entities from the server response
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DefaultHandler dh = new DefaultHandler() {
                    @Override
                    public void characters(char[] ch, int start, int length) throws SAXException {

                    }

                    @Override
                    public void endElement(String uri, String localName, String name) throws SAXException {

                    }

                    @Override
                    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                        // Each toc element (compared ignoring case) that has a targetpage
                        // attribute overwrites the result, so the last one in the document wins.
                        // The value is trimmed before parsing; e.g. " 12 " gives page 12.
                        if (name.equalsIgnoreCase("toc"))
                        {
                            //Page number can be got from here
                            if (attributes.getValue("targetpage") != null) pageNumber[0] = Integer.parseInt(attributes.getValue("targetpage").trim());
                        }
                    }
                };

                xmlReader.setContentHandler(dh);
                xmlReader.parse(new InputSource(new StringReader(result)));
            }
            catch (BreakParsingException e)
            {
                // Any parse failure yields 0, which onPostExecute still passes to gotoPage.
                return 0;
            }
            catch (ParserConfigurationException e)
            {
                e.printStackTrace();
                return 0;
            }
            catch (SAXException e)
            {
                e.printStackTrace();
                return 0;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return 0;
            }
            return pageNumber[0];
        }

        @Override
        protected void onPostExecute(Integer pageNumber) {
            // gotoPage takes the 1-based number, and the dialog opened by the list button is
            // hidden whether or not a page was found.
            DocumentViewerActivity.this.gotoPage(pageNumber);
            hideProgressDialog();
        }
    }
}
