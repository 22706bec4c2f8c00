/*
 * Opens the web activity through the static startPureWebView helper on a plain host activity, then
 * builds it from the intent the host recorded. The tests call the installed WebChromeClient and
 * WebViewClient through Robolectric's WebView shadow and check the progress bar, header title and
 * back button that follow.
 */
package com.valvora.healthapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvora.healthapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PureWebActivityTest {
    private PureWebActivity open(String url) {
        Activity host = Robolectric.setupActivity(Activity.class);
        PureWebActivity.startPureWebView(host, url);
        // The host only records the intent, so the activity below reads exactly the extras the
        // helper put on it.
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(PureWebActivity.class, started).setup().get();
    }

    @Test
    public void loadsTheUrlShowsTitleAndProgressAndWalksBack() {
        PureWebActivity activity = open("https://example.org/a");
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://example.org/a", web.getLastLoadedUrl());

        ProgressBar bar = activity.findViewById(R.id.progress_bar);
        // Progress under 100 shows the bar with that value, 100 hides it, and a later lower value
        // shows it again.
        web.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web.getWebChromeClient().onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(activity.webView, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());

        web.getWebChromeClient().onReceivedTitle(activity.webView, "Page A");
        assertEquals("Page A", ((TextView) activity.findViewById(R.id.tv_head_title)).getText().toString());

        // With two history entries the first back click goes back in the WebView and leaves the
        // activity open; the second finds no earlier entry and finishes it.
        web.pushEntryToHistory("https://example.org/a");
        web.pushEntryToHistory("https://example.org/b");
        activity.findViewById(R.id.iv_left).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.iv_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFinishedSetsTheTitleAgain() {
        PureWebActivity activity = open("https://example.org/c");
        ShadowWebView web = shadowOf(activity.webView);
        web.getWebChromeClient().onReceivedTitle(activity.webView, "old");
        web.pushEntryToHistory("https://example.org/c");
        // onPageFinished reads the title from the WebView again, replacing the one set earlier by
        // onReceivedTitle.
        web.getWebViewClient().onPageFinished(activity.webView, "https://example.org/c");
        String title = ((TextView) activity.findViewById(R.id.tv_head_title)).getText().toString();
        assertEquals(activity.webView.getTitle(), title);
        assertFalse(title.equals("old"));
    }

    @Test
    public void noUrlLeavesThePageBlank() {
        // With an empty URL nothing is loaded, no chrome client is installed and the back button
        // gets no listener.
        PureWebActivity activity = open("");
        ShadowWebView web = shadowOf(activity.webView);
        assertNull(web.getLastLoadedUrl());
        assertNull(web.getWebChromeClient());
        assertFalse(activity.findViewById(R.id.iv_left).hasOnClickListeners());
    }
}
