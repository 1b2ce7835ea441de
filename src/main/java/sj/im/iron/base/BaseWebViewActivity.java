/*
 * Shows one web page full-screen. onCreate sets the title and up arrow, builds a WebView in code
 * and loads getUrl(). The back key first walks the page history, and onDestroy releases the
 * WebView. Subclasses change the page by overriding getUrl.
 */
package sj.im.iron.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import sj.im.iron.config.Constans;

/**
 * 用户协议页: shows Constans.PARTY_PROTO in a WebView built in code.
 */
public class BaseWebViewActivity extends AppCompatActivity {

    protected WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("铁群用户协议");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // getUrl is called during onCreate, so an override must not depend on fields that are set
        // later.
        webView.loadUrl(getUrl());
    }

    /**
     * 页面地址
     */
    protected String getUrl() {
        return Constans.PARTY_PROTO;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen rather than going back through the page history.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy and then set to null, so onBackPressed no longer
        // touches it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
