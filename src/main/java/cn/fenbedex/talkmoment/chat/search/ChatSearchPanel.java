/*
 * A search panel scoped to one fans group: a SearchBar sits on top, and a SearchLayout below it
 * hosts a SearchPage built with that group's id. Each text edit is passed to the layout's
 * onQueryChanged, and when the soft keyboard closes (detected from size changes), the current or
 * last non-empty keyword is committed. Submitted keywords go into a JsonArrayCache only when
 * enableHistory is true, and a repeated keyword is not stored twice. The status bar colour is
 * overridden while the panel is attached and put back on detach.
 */
package cn.fenbedex.talkmoment.chat.search;

import unnamed.StringUtils;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.home.user.UserStreamView;
import cn.fenbedex.talkmoment.home.user.SearchPage;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.ThresholdChecker;
import unnamed.StatusBarUtil;
import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.JsonArrayCache;

public class ChatSearchPanel extends FrameLayout {
    private SearchBar searchBar;
    private SearchLayout contentPanel;
    private FansGroup group;
    private String lastKeyword;
    private ThresholdChecker keyboardHelper;
    private boolean wasKeyboardShown = false;
    private JsonArrayCache searchHistory;
    private boolean enableHistory = true;

    public ChatSearchPanel( @NonNull Context context, FansGroup group, boolean enableHistory ) {
        super( context );
        this.setBackgroundColor( 0xffffffff );
        this.group = group;
        this.enableHistory = enableHistory;
        // Fed the old and new sizes in onSizeChanged; isTriggered() is read there as "keyboard
        // shown".
        keyboardHelper = new ThresholdChecker( context );

        searchHistory = new JsonArrayCache( "search_content_history" );

        searchBar = new SearchBar( context );
        searchBar.setHint( "在" + this.group.name + "内搜索" );
        searchBar.addTextWatcher( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only non-empty text is remembered, so after the field is cleared performSearch
                // can still fall back to the last word typed.
                if( !StringUtils.isEmpty( s.toString() ) ) {
                    lastKeyword = s.toString();
                }
                // contentPanel is only assigned further down; this works because no text is put
                // into the bar before that assignment.
                contentPanel.onQueryChanged( s.toString() );
            }
        } );

        this.addView( searchBar );

        contentPanel = new SearchLayout( context );

        final SearchPage searchPage = new SearchPage( context, this.group.groupId, "" );
        searchPage.setItemClickListener( new UserStreamView.ItemClickListener() {
            @Override
            public void onItemClick() {

            }
        } );
        searchPage.setHeaderView( new View( context ) );
        contentPanel.setContentView( searchPage );

        contentPanel.setLayoutInterface( new SearchLayout.SearchCallback( ) {
            @Override
            public void onQuery(String keyword) {
                searchPage.setKeyword( keyword );
            }

            @Override
            public ArrayList<String> getHistory() {
                ArrayList<String> result = new ArrayList<>();
                // With history disabled an empty list is returned rather than the stored one.
                if( ChatSearchPanel.this.enableHistory ) {
                    result = searchHistory.toList();
                }

                return result;
            }

            @Override
            public void onSubmit(String keyword) {
                if( ChatSearchPanel.this.enableHistory ) {
                    saveHistory( searchHistory, keyword );
                }
            }

            @Override
            public void onClearHistory() {
                // Clears the stored list even when enableHistory is false.
                searchHistory.clear();
            }

            @Override
            public void onSuggestionSelected(String keyword) {
                // Setting the text fires the watcher above, so a chosen suggestion also reaches
                // onQueryChanged and becomes lastKeyword.
                searchBar.setText( keyword );
            }
        } );
        this.addView( contentPanel );
        // Runs the empty-query path once so the layout shows its starting state before any typing.
        contentPanel.onQueryChanged("");
    }

    /**
     * Scans every entry, keeps the last index equal to current, removes it, then adds current
     * again; e.g. entries ["x","y"] with current "y" drop index 1 before "y" is added, so it is
     * held once. Entries that fail getString are skipped.
     */
    private void saveHistory( JsonArrayCache cache, String current ) {
        JSONArray array = cache.getArray();
        int duplicateIndex = -1;
        for (int i = 0; i < array.length(); i++) {
            try {
                if (current.equals(array.getString(i))) {
                    duplicateIndex = i;
                }
            } catch (JSONException e) {
            }
        }
        if (duplicateIndex != -1) {
            cache.remove(duplicateIndex);
        }
        cache.add( current );
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        searchBar.focusAndShowKeyboard();
        // The static colour is saved before it is overwritten with -1; onDetachedFromWindow puts
        // this saved value back.
        savedWindowMode = StatusBarUtil.statusBarColor;
        StatusBarUtil.setStatusBarColor( ( Activity )getContext(), -1 );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusBarUtil.setStatusBarColor( ( Activity )getContext(), savedWindowMode );
    }

    int savedWindowMode = -1;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = MeasureSpec.getSize( widthMeasureSpec );
        int mHeight = MeasureSpec.getSize( heightMeasureSpec );

        // A height spec of 0 leaves the bar free to pick its own height; the content gets the
        // rest, e.g. 1920 px tall with a 150 px bar gives a 1770 px content panel.
        searchBar.measure( widthMeasureSpec, 0 );

        UiUtils.measureExact( contentPanel, mWidth, mHeight - searchBar.getMeasuredHeight() );

        this.setMeasuredDimension( mWidth, mHeight );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        keyboardHelper.update( w, h, oldw, oldh );
        boolean keyboardShown = keyboardHelper.isTriggered();

        // Only the shown-to-hidden transition searches; updating wasKeyboardShown afterwards makes
        // each close count once.
        if( wasKeyboardShown && !keyboardShown ) {
            performSearch();
        }
        wasKeyboardShown = keyboardShown;
    }

    private void performSearch() {
        String keyword = searchBar.getText();
        // Example: type "cat", clear the field, close the keyboard and "cat" is committed;
        // lastKeyword is then reset, so a second close with an empty field commits "".
        if( StringUtils.isEmpty( keyword ) ) {
            keyword = lastKeyword;
        }
        contentPanel.commitQuery( keyword );
        lastKeyword = "";
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt( searchBar, 0, 0 );
        // The content is placed directly under the bar, matching the height taken off it in
        // onMeasure.
        UiUtils.layoutAt( contentPanel, 0, 0 + searchBar.getMeasuredHeight() );
    }
}
