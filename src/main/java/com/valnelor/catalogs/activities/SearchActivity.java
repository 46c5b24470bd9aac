/*
 * Searches one document's text and hands a chosen page back to the screen that started it. A
 * SearchFragment found by tag runs the query and keeps its results, so a recreated screen refills
 * the list from it. The editor's search action starts a query, the fragment reports through the
 * callbacks below, and a tap on a result sets RESULT_OK with its "page_no" and closes the screen.
 */
package com.valnelor.catalogs.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.valnelor.catalogs.R;
import com.valnelor.catalogs.adapter.SearchListAdapter;
import com.valnelor.catalogs.ds.Document;
import com.valnelor.catalogs.fragments.SearchFragment;

/**
 * Searches the text of one document (extra "document_id"). A picked result is returned to the
 * viewer as extra "page_no".
 */
public class SearchActivity extends BaseActivity implements SearchFragment.SearchCallback {
    private static final String SEARCH_FRAGMENT = "search_fragment";
    private SearchFragment mSearchFragment;
    private SearchListAdapter mAdapter;
    private Document mDocument;
    private TextView mEmptyTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        // A missing "document_id" extra becomes -1, which is passed to readDocumentForID as it
        // stands.
        mDocument = new Document().readDocumentForID(getIntent().getLongExtra("document_id", -1L));

        FragmentManager fragmentManager = getSupportFragmentManager();
        mSearchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SEARCH_FRAGMENT);
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            fragmentManager.beginTransaction().add(mSearchFragment, SEARCH_FRAGMENT).commit();
        }

        mAdapter = new SearchListAdapter(this, 0);
        // A fragment kept over a recreation still holds the last results, which are put back here;
        // a new fragment has none, and its list is null.
        if (mSearchFragment.getSearchItems() != null) {
            mAdapter.addAll(mSearchFragment.getSearchItems());
        }
        ListView listView = (ListView) findViewById(R.id.id_search_listview);
        mEmptyTextView = (TextView) findViewById(R.id.id_search_empty_textview);
        // Until the first successful search the empty view shows the layout's own text;
        // onSearchSuccess then sets it to the no-results message.
        listView.setEmptyView(mEmptyTextView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("page_no", mAdapter.getItem(position).getPageNumber());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        ((EditText) findViewById(R.id.id_search_edittext)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the keyboard handles them in its usual
                // way.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                String query = v.getText().toString().trim();
                // A blank or spaces-only query is consumed but starts no search.
                if (query.length() > 0) {
                    showProgressDialog("Searching..");
                    mSearchFragment.search(query, mDocument);
                }
                return true;
            }
        });
    }

    @Override
    public void onSearchSuccess() {
        hideProgressDialog();
        // New results replace the old ones and are not appended to them.
        mAdapter.clear();
        mAdapter.addAll(mSearchFragment.getSearchItems());
        mEmptyTextView.setText("No results found");
    }

    @Override
    public void onSearchFailure(String errorMsg) {
        hideProgressDialog();
        // On failure the list is emptied and the alert leaves the screen open for another query.
        mAdapter.clear();
        showDismissiveAlerts(errorMsg, false);
    }

    @Override
    public void onSearchAttach() {
        showProgressDialog("Searching..");
    }
}
