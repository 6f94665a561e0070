// Stand-in for MaterialSearchView, which no registry here serves: a small search bar laid over the
// toolbar, with the members the app calls.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Hidden until its menu item is clicked. Typing reports each change to the query listener, and
 * the open and close are reported to the search view listener.
 */
public class MaterialSearchView extends FrameLayout {
    private final EditText searchText;
    private boolean open;
    private OnQueryTextListener queryListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
        setBackgroundColor(0xFFFFFFFF);
        // The bar is a single EditText filling the view, with none of the library's back, clear or
        // voice buttons and no suggestion list.
        searchText = new EditText(context);
        searchText.setSingleLine();
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        searchText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryListener != null) {
                    queryListener.onQueryTextChange(s.toString());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) ->
                queryListener != null && queryListener.onQueryTextSubmit(v.getText().toString()));
    }

    public void setMenuItem(MenuItem item) {
        item.setOnMenuItemClickListener(menuItem -> {
            showSearch();
            return true;
        });
    }

    public void showSearch() {
        if (open) return;
        open = true;
        // The bar appears at once, without the library's reveal animation.
        setVisibility(VISIBLE);
        searchText.requestFocus();
        if (searchViewListener != null) searchViewListener.onSearchViewShown();
    }

    public void closeSearch() {
        if (!open) return;
        searchText.setText(null);
        open = false;
        setVisibility(GONE);
        if (searchViewListener != null) searchViewListener.onSearchViewClosed();
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
