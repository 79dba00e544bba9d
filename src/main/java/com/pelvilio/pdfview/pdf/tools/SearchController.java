/*
 * Wires the viewer's text search: a find overlay and a search toolbar, each inflated from a view
 * stub, plus a results list, all found through the view control's root view. openSearch registers
 * the listeners and shows the toolbar and overlay. The toolbar listener then routes query changes,
 * submits, clears, exit and options-menu choices to the overlay and the results list. Results that
 * are clicked or found in the list are highlighted in the overlay, and closeSearch hides
 * everything.
 */
package com.pelvilio.pdfview.pdf.tools;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.pelvilio.pdfview.DrawableRes;
import com.pelvilio.pdfview.IdRes;
import com.pelvilio.pdfview.StringRes;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.TextSearchResult;
import com.soldebex.pdf.controls.FindTextOverlay;
import com.soldebex.pdf.controls.SearchResultsView;
import com.soldebex.pdf.controls.SearchToolbar;

public class SearchController implements SearchResultsView.SearchResultsListener{

    SearchResultsView resultsView;
    FindTextOverlay findOverlay;
    SearchToolbar searchToolbar;
    private PDFViewCtrl viewCtrl;
    private Menu optionsMenu;
    /**
     * This menu item's icon is set back to the search icon when the toolbar exits search.
     */
    private int menuItemId;

    public SearchController(PDFViewCtrl viewCtrl, Menu optionsMenu, int menuItemId) {
        this.optionsMenu = optionsMenu;
        this.menuItemId = menuItemId;
        this.viewCtrl = viewCtrl;
        // A ViewStub can be inflated only once and is replaced by its layout, so a second
        // SearchController on the same root view finds no stub.
        findOverlay = inflateFindOverlay().findViewById(IdRes.find_text_overlay);
        searchToolbar = inflateSearchToolbar().findViewById(IdRes.search_toolbar);
        // The results list is not inflated from a stub, so it must already exist in the layout.
        resultsView = findResultsView();
    }

    private PDFViewCtrl getPdfViewCtrl() {
        return this.viewCtrl;
    };

    private SearchResultsView findResultsView() {
        return (SearchResultsView) getPdfViewCtrl().getRootView().findViewById(IdRes.search_results_view);
    }


    private View inflateFindOverlay() {
        ViewStub findOverlayViewStub = getPdfViewCtrl().getRootView().findViewById(IdRes.find_text_overlay_stub);
        return findOverlayViewStub.inflate();

    }

    private View inflateSearchToolbar() {
        ViewStub searchToolbarStub = getPdfViewCtrl().getRootView().findViewById(IdRes.search_toolbar_stub);
        return searchToolbarStub.inflate();
    }

    @Override
    public void onSearchResultClicked(TextSearchResult result) {
        findOverlay.highlightFullTextSearchResult(result);
    }

    @Override
    public void onFullTextSearchStart() {
        searchToolbar.setSearchProgressBarVisible(true);
    }

    @Override
    public void onSearchResultFound(TextSearchResult result) {
        findOverlay.highlightFullTextSearchResult(result);
    }

    public void closeSearch() {
        searchToolbar.setVisibility(View.GONE);
        findOverlay.setVisibility(View.GONE);
        // The title is reset because onSearchOptionsItemSelected treats the "show results" title
        // as meaning the list is hidden.
        searchToolbar.getMenu().findItem(IdRes.action_show_results).setTitle(StringRes.show_results);
        resultsView.setVisibility(View.GONE);
        // Unlike onExitSearch, this does not reset the results list or change the options-menu
        // icon.
        findOverlay.exitSearchMode();

    }

    public void expandResults() {
        // INVISIBLE keeps the sibling's space in the layout while the results list is set to fill
        // its parent.
        viewCtrl.getRootView().findViewById(IdRes.search_results_sibling).setVisibility(View.INVISIBLE);
        resultsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void shrinkResults() {
        // GONE frees the sibling's space, and the results list gets a fixed height of 700 pixels.
        viewCtrl.getRootView().findViewById(IdRes.search_results_sibling).setVisibility(View.GONE);
        resultsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 700));
    }

    public void openSearch() {
        // Registering this controller lets the list send clicked and found results to the overlay
        // for highlighting.
        resultsView.setSearchResultsListener(this);
        // These three toolbar options stay hidden for each search session.
        searchToolbar.getMenu().findItem(IdRes.hidden_search_option_first).setVisible(false);
        searchToolbar.getMenu().findItem(IdRes.hidden_search_option_second).setVisible(false);
        searchToolbar.getMenu().findItem(IdRes.hidden_search_option_third).setVisible(false);
        findOverlay.setPdfViewCtrl(viewCtrl);
        // Each call installs a new listener, replacing the one from any earlier openSearch.
        searchToolbar.setSearchToolbarListener(new SearchToolbar.SearchToolbarListener() {
            @Override
            public void onSearchQueryChange(String s) {

                // An empty query resets the show-results title, hides and clears the list, and
                // takes the overlay out of search mode.
                if (s.isEmpty()) {
                    searchToolbar.getMenu().findItem(IdRes.action_show_results).setTitle(com.pelvilio.pdfview.StringRes.show_results);
                    resultsView.setVisibility(View.GONE);
                    findOverlay.exitSearchMode();
                    resultsView.reset();
                } else {
                    // The list reruns the search only while it is shown; the overlay always gets
                    // the new query.
                    if (resultsView.getVisibility() != View.GONE) {
                        resultsView.findText(s);
                    }
                    findOverlay.setSearchQuery(s);
                }
            }

            @Override
            public void onSearchQuerySubmit(String s) {
                findOverlay.queryTextSubmit(s);
            }

            @Override
            public void onClearSearchQuery() {
                findOverlay.cancelFindText();
            }

            @Override
            public void onExitSearch() {
                searchToolbar.setVisibility(View.GONE);
                findOverlay.setVisibility(View.GONE);
                searchToolbar.getMenu().findItem(IdRes.action_show_results).setTitle(StringRes.show_results);
                resultsView.setVisibility(View.GONE);
                resultsView.reset();
                findOverlay.exitSearchMode();
                optionsMenu.findItem(menuItemId)
                        .setIcon(DrawableRes.ic_search);
            }

            @Override
            public void onSearchOptionsItemSelected(MenuItem item, String sQuery) {
                int itemId = item.getItemId();
                String sItemTitle = String.valueOf(item.getTitle());
                // The item's current title holds the toggle state. If it equals the show_results
                // string, the list is shown, searched with sQuery and the overlay's full-text
                // results are reset, and the title becomes hide_results; any other title hides and
                // clears the list.
                if (itemId == IdRes.action_show_results) {
                    if (sItemTitle.equals(getPdfViewCtrl().getResources().getString(StringRes.show_results))) {
                        item.setTitle(StringRes.hide_results);
                        resultsView.setVisibility(View.VISIBLE);
                        resultsView.setPdfViewCtrl(viewCtrl);
                        resultsView.findText(sQuery);
                        findOverlay.resetFullTextResults();
                    } else {
                        item.setTitle(StringRes.show_results);
                        resultsView.setVisibility(View.GONE);
                        resultsView.reset();
                    }
                }
            }
        });
        // The toolbar and overlay are made visible only after the listeners and view control are
        // in place.
        searchToolbar.setVisibility(View.VISIBLE);
        findOverlay.setVisibility(View.VISIBLE);
    }
}
