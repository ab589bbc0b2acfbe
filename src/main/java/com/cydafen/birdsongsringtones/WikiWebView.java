/*
 * Manages one web view, made in code, for bird wiki pages inside the wiki_web_view_box frame.
 * initUI runs once the content view is set: it loads the link list and creates the web view.
 * openWikiWebView loads a position's link and shows the frame, closeWikiWebView hides it and
 * blanks the page, and onDestroy detaches and destroys the view. showWikiWebView records whether
 * the page should be visible; showWikiButton reports whether a web view exists.
 */
package com.cydafen.birdsongsringtones;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.soldanor.catchexception.CatchException;

import java.util.Arrays;
import java.util.List;

/**
 * Base of ImagesActivity that shows a bird's wiki page in a web view over the list. The web view
 * is made in code, so a device without a working WebView still runs, only without wiki buttons.
 */
public class WikiWebView extends BaseActivity {
    /**
     * True while the wiki page is meant to be shown. ImagesActivity sets it before opening and
     * reads it on Back; closeWikiWebView clears it.
     */
    protected boolean showWikiWebView = false;
    /**
     * One link per base position (R.array.wiki_links); "-" means the bird has none.
     */
    protected List<String> wiki_links;
    private WebView webView = null;

    /**
     * Needs the content view set: reads the links and puts a new web view into the
     * wiki_web_view_box frame. When the web view cannot be made, the error is logged and
     * showWikiButton stays false.
     */
    protected void initUI() {
        // Read on every call, so the list follows the language of the current resources.
        wiki_links = Arrays.asList(getResources().getStringArray(R.array.wiki_links));

        FrameLayout wikiBox = findViewById(R.id.wiki_web_view_box);
        // The webView null check keeps a second initUI call from adding another web view to the
        // box.
        if (webView == null && wikiBox != null) {
            try {
                WebView newWebView = new WebView(this);
                // Links inside the page open in this web view rather than in a browser.
                newWebView.setWebViewClient(new WebViewClient());
                newWebView.getSettings().setJavaScriptEnabled(true);
                wikiBox.addView(newWebView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView = newWebView;
            } catch (Exception e) {
                CatchException.logException(e);
                webView = null;
            }
        }
    }

    /**
     * True when the web view exists, so wiki pages can be shown.
     */
    public boolean showWikiButton() {
        return webView != null;
    }

    /**
     * Loads the link of basePosition and shows the box over the list. Without a web view or a
     * link, nothing is shown and showWikiWebView is cleared again.
     */
    protected void openWikiWebView(int basePosition) {
        // An index outside the list, or no list at all, falls back to the "-" marker, so it is
        // treated like a bird without a link. With three links, basePosition 3 gives "-".
        String link = (wiki_links != null && basePosition >= 0 && basePosition < wiki_links.size())
                ? wiki_links.get(basePosition) : "-";
        FrameLayout wikiBox = findViewById(R.id.wiki_web_view_box);
        // contentEquals compares characters, so only a link that is exactly "-" counts as none.
        if (webView == null || wikiBox == null || link.contentEquals("-")) {
            showWikiWebView = false;
            return;
        }
        webView.loadUrl(link);
        // The layout places the box over the list; it only has to become visible.
        wikiBox.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the box and empties the web view, so the next page does not flash the previous one.
     */
    protected void closeWikiWebView() {
        FrameLayout wikiBox = findViewById(R.id.wiki_web_view_box);
        if (wikiBox != null)
            wikiBox.setVisibility(View.GONE);
        if (webView != null)
            webView.loadUrl("about:blank");
        showWikiWebView = false;
    }

    @Override
    protected void onDestroy() {
        // The web view is taken out of the layout and destroyed before the activity goes.
        if (webView != null) {
            // Removed from its parent first, so destroy runs on a view that is no longer in the
            // layout.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null)
                parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // super.onDestroy runs last, after the web view is gone.
        super.onDestroy();
    }
}
