/*
 * Turns a Document's pages into DocumentFragment items for a pager. Portrait gives one page per
 * item; landscape gives a single first page followed by two-page spreads. Each created fragment is
 * remembered through a weak reference keyed by position, so other code can reach a live item
 * without keeping a discarded one in memory. The item the pager marks as primary is tracked as the
 * current one.
 */
package com.valnelor.catalogs.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.valnelor.catalogs.core.AppContext;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.ds.Page;
import com.valnelor.catalogs.fragments.DocumentFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DocumentPagerAdapter extends FragmentStatePagerAdapter {

    private HashMap<Integer, WeakReference<DocumentFragment>> mFragments;
    private ArrayList<Page> mPages;
    private Document mDocument;
    private DocumentFragment mCurrentItem;

    public DocumentPagerAdapter(FragmentManager fragmentManager, Document document) {
        super(fragmentManager);
        mDocument = document;
        mPages = document.getPages();
        mFragments = new HashMap<>();
    }

    @Override
    public int getCount() {
        int count;
        if (AppContext.mIsPortrait) {
            count = mPages.size();
        } else {
            // Landscape puts index 0 alone, then pairs. 7 pages give 7/2+1 = 4 items (0 | 1,2 |
            // 3,4 | 5,6); 8 pages give 5, the last holding index 7 alone.
            count = mPages.size() / 2 + 1;
        }
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        DocumentFragment fragment = new DocumentFragment();
        fragment.setPosition(position);
        fragment.setDocument(mDocument);
        // A fragment recreated for the same position replaces the earlier entry.
        mFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentItem = ((DocumentFragment) object);
    }

    /**
     * The item showing the page at this 0-based index: the index itself in portrait; in landscape
     * item 0 holds index 0 and item k holds indexes 2k-1 and 2k, so index 3 or 4 gives item 2.
     */
    public static int getPositionForPage(int pageIndex) {
        return AppContext.mIsPortrait ? pageIndex : (pageIndex + 1) / 2;
    }

    /**
     * Null if no fragment was created for this position or it has been garbage collected.
     */
    public DocumentFragment getFragmentAtPosition(int position) {
        if (mFragments != null && mFragments.get(position) != null) {
            return mFragments.get(position).get();
        }
        return null;
    }

    public DocumentFragment getCurrentItem() {
        return mCurrentItem;
    }
}
