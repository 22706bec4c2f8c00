/*
 * Shows one web page, passed in as the "linkUrl" intent extra, in a WebView under a header with a
 * title and a progress bar. The static starter puts the URL into the intent. onCreate binds the
 * views, reads the extra and, only when it is non-empty, configures the WebView, loads the page
 * and wires the header back button. The WebView's chrome and view clients feed page progress and
 * title back into the header. Back presses, from the system key or the header button, step back
 * through the WebView history and close the activity only when there is no history left.
 */
package com.valvora.healthapp.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvora.healthapp.R;

public class PureWebActivity extends AppCompatActivity {

    /**
     * URL taken from the launching intent. When it is null or empty, onCreate returns early, so
     * the WebView is never configured or loaded and the header back button gets no listener.
     */
    private String linkUrl;


    ProgressBar progressBar;
    TextView titleView;
    ImageView backButton;

    public WebView webView;


    /**
     * The extra key written here must match the one onCreate reads, or the activity opens blank.
     */
    public static void startPureWebView(Context context, String linkUrl) {
        Intent intent = new Intent(context, PureWebActivity.class);
        intent.putExtra("linkUrl", linkUrl);
        context.startActivity(intent);
    }

    /**
     * Must run before loadUrl so the settings and clients apply to the first request. The
     * callbacks write to progressBar and titleView, so those views must already be bound.
     */
    private void setUpWebView() {
        // Lets scripts open windows without a user gesture. Multiple-window support is turned off
        // just below, which changes how those requests are handled.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //设置WebView属性，能够执行Javascript
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);//解决图片不显示
        //设置可以支持缩放
        webView.getSettings().setSupportZoom(true);
        //设置出现缩放工具 是否使用WebView内置的缩放组件，由浮动在窗口上的缩放控制和手势缩放控制组成，默认false
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available through the built-in zoom support, while the floating zoom
        // buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        //自适应屏幕
        webView.getSettings().setUseWideViewPort(true);

        // LOAD_DEFAULT lets the WebView use cached resources according to their normal HTTP cache
        // headers.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Together with the wide viewport, overview mode zooms the page out so that its layout
        // width fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);   //存储
        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        //开启混合模式加载
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // At 100 the bar is hidden. Below 100 it is shown again if hidden, so a later
                // navigation also shows progress. For example, 30 shows the bar at 30, and 100
                // hides it.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else { // 加载中
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Shows the title as soon as the page reports one. onPageFinished sets it again
                // when loading ends.
                titleView.setText(title);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reads the title from the view after the page finishes, so the header ends on the
                // final document title.
                titleView.setText(view.getTitle());
            }

            //所有SSL错误将被取消，并且WebView将显示正常的错误页面。
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(view, sslErrorHandler, sslError);
            }

            @SuppressLint({"NewApi", "LongLogTag"})
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Passes the request's URL to the String overload on this same client, so any
                // interception is decided there. The base WebViewClient returns null, which lets
                // the WebView load the resource normally.
                Uri data = request.getUrl();
                return shouldInterceptRequest(view, data.toString());
            }

        });


    }

    @Override
    public void onBackPressed() {
        // If the history check throws, the catch still falls back to the default back action, so
        // the activity can always be closed.
        try {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain all four ids looked up below, or the later calls on these views
        // fail.
        setContentView(R.layout.activity_webview2);
        webView = findViewById(R.id.webview);
        backButton = findViewById(R.id.iv_left);
        titleView = findViewById(R.id.tv_head_title);
        progressBar = findViewById(R.id.progress_bar);
        linkUrl = getIntent().getStringExtra("linkUrl");
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }
        setUpWebView();
        webView.loadUrl(linkUrl);
        // The header arrow reuses onBackPressed, so it also walks the history before closing.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }
}
