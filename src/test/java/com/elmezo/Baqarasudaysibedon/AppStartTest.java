/*
 * Robolectric tests of the launcher list, the HTML screen Html95943 with its web clients, the
 * SlidingPanel fade and the soundboard receiver. Each test builds its own activity through
 * Robolectric's controllers and drives the WebView's shadow. It reads the last loaded URL, sets
 * back-history state and calls the installed WebViewClient and WebChromeClient callbacks directly.
 * It then checks the intents, toasts and dialogs the screen produced. The tests share no state.
 */
package com.elmezo.Baqarasudaysibedon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

/** The launcher, the HTML screen, SlidingPanel and the soundboard receiver. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static Html95943 openHtml(Intent intent) {
        ActivityController<Html95943> controller = Robolectric.buildActivity(Html95943.class, intent);
        // setup() runs create, start and resume, so the WebView exists and has loaded its first
        // page before the test reads it.
        return controller.setup().get();
    }

    private static ShadowWebView web(Html95943 activity) {
        return shadowOf(activity.webView);
    }

    @Test
    public void launcherListsScreensAndOpensTheTappedOne() {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // The launcher lists three screens, and position 1 is the HTML screen that the click below
        // opens.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(dashboard.getString(R.string.Html95943_activity_title), list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Html95943.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void htmlScreenLoadsPagesWalksBackAndRefreshes() {
        Html95943 html = openHtml(null);
        // A null intent loads the index page of the screen's asset folder.
        assertEquals("file:///android_asset/Html95943/index.html", web(html).getLastLoadedUrl());
        assertTrue(html.isParentReachable());

        Html95943 page = openHtml(new Intent().putExtra("com.elmezo.Baqarasudaysibedon.NAVIGATION_PAGE", "/more.html"));
        assertEquals("file:///android_asset/Html95943/more.html", web(page).getLastLoadedUrl());

        web(page).setCanGoBack(true);
        // With history present, back moves back inside the WebView and returns true instead of
        // leaving the screen.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(page).getGoBackInvocations());

        WebViewClient client = web(page).getWebViewClient();
        // onPageStarted records the page the screen tracks. The about:blank load afterwards
        // changes the last loaded URL, so the refresh check proves the recorded page is reloaded
        // rather than the current one.
        client.onPageStarted(page.webView, "https://example.com/a", null);
        page.webView.loadUrl("about:blank");
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals("https://example.com/a", web(page).getLastLoadedUrl());

        // Back after the renderer died leaves the screen instead of crashing
        client.onRenderProcessGone(page.webView, null);
        // There is no assertion here: the test passes as long as this call does not throw.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksGoToAppsOrLoadInPlace() {
        Html95943 html = openHtml(null);
        WebViewClient client = web(html).getWebViewClient();
        Application app = RuntimeEnvironment.getApplication();

        // The tel: link opens the dialer with the same URI and returns true, so the WebView does
        // not load it itself.
        assertTrue(client.shouldOverrideUrlLoading(html.webView, "tel:5551234"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getData().toString());

        // An smsto: link becomes ACTION_SENDTO rather than ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(html.webView, "smsto:5551234"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        // All of these schemes become ACTION_VIEW intents that carry the link unchanged.
        for (String link : new String[]{"mailto:a@b.c", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"}) {
            assertTrue(client.shouldOverrideUrlLoading(html.webView, link));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getData().toString());
        }

        // An app link maps its host to a screen class and its path to that screen's page extra.
        assertTrue(client.shouldOverrideUrlLoading(html.webView, "andromo://Html95943/more.html"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Html95943.class.getName(), screen.getComponent().getClassName());
        assertEquals("/more.html", screen.getStringExtra("com.elmezo.Baqarasudaysibedon.NAVIGATION_PAGE"));
        // For the audio screen the path segment becomes the AutoPlayTrack index, here 2.
        assertTrue(client.shouldOverrideUrlLoading(html.webView, "andromo://Audio338076/2"));
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("AutoPlayTrack", -1));
        // An unknown host starts nothing but still returns true, and it shows the
        // failed_to_open_url toast with the link in it.
        assertTrue(client.shouldOverrideUrlLoading(html.webView, "andromo://Nowhere"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(html.getString(R.string.failed_to_open_url, "andromo://Nowhere"), ShadowToast.getTextOfLatestToast());

        // A plain https link returns false, so the WebView loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(html.webView, "https://example.com/page"));

        // From here Robolectric starts only intents that some registered activity resolves, so
        // mailto finds no mail app and the screen answers with the no-clients toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(html.webView, "mailto:a@b.c"));
        assertEquals(html.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorBlanksThePageAndRetryReloads() {
        Html95943 html = openHtml(null);
        WebViewClient client = web(html).getWebViewClient();
        client.onPageStarted(html.webView, "https://example.com/down", null);
        // An error for the page being loaded replaces it with about:blank and shows a retry
        // dialog.
        client.onReceivedError(html.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://example.com/down");
        assertEquals("about:blank", web(html).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads the failed URL, and idling lets anything the click posted
        // run before the check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/down", web(html).getLastLoadedUrl());

        // An error of another resource on the page is ignored.
        client.onReceivedError(html.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://example.com/img.png");
        // Only an error whose URL matches the page recorded by onPageStarted blanks the screen, so
        // the last load stays the retried page.
        assertEquals("https://example.com/down", web(html).getLastLoadedUrl());
    }

    @Test
    public void geolocationIsRefusedAndDownloadsGoToAnApp() {
        Html95943 html = openHtml(null);
        // A one-element array lets the anonymous callback record its argument. It stays null until
        // invoked, so the assertion also proves the prompt was answered.
        final Boolean[] allowed = {null};
        web(html).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        assertEquals(Boolean.FALSE, allowed[0]);

        // A download is handed to another app as ACTION_VIEW, with the URL as data and the MIME
        // type as type.
        web(html).getDownloadListener().onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent offered = shadowOf(html).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offered.getAction());
        assertEquals("application/pdf", offered.getType());
        assertEquals(Uri.parse("https://example.com/a.pdf"), offered.getData());
    }

    @Test
    public void slidingPanelFadesOutAndKeepsItsVisibility() {
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.music_controls, null);
        // Hiding starts a fade animation, and the panel stays VISIBLE until the fade ends after
        // one second of looper time.
        panel.setVisibility(View.GONE);
        assertNotNull(panel.getAnimation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> saved = new SparseArray<>();
        // The saved state carries GONE over to a freshly inflated panel.
        panel.saveHierarchyState(saved);
        SlidingPanel restored = (SlidingPanel) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.music_controls, null);
        restored.restoreHierarchyState(saved);
        assertEquals(View.GONE, restored.getVisibility());
        restored.setVisibility(View.VISIBLE);
        // Shown again while the fade runs: the panel stays.
        restored.setVisibility(View.GONE);
        restored.setVisibility(View.VISIBLE);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The second VISIBLE call cancels the pending hide, so the panel is still shown after the
        // fade time has passed.
        assertEquals(View.VISIBLE, restored.getVisibility());
    }

    @Test
    public void soundboardReceiverAcceptsEveryBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("any.action").setClass(app, SoundboardIntentReceiver.class);
        // Because the intent names the class explicitly, it reaches the receiver whatever its
        // action, and the query proves the receiver is declared.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        // The broadcast is recorded as sent and delivery did not throw.
        assertTrue(shadowOf(app).getBroadcastIntents().contains(intent));
    }
}
