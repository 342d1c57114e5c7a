/*
 * Shows bundled HTML pages or a configured URL in a WebView and decides where each link the page
 * opens should go. onCreate configures the WebView, attaches the two inner clients and a download
 * listener, then loads a page chosen from the launch intent, the saved state or a string resource.
 * PageWebViewClient routes each link either to the WebView or to another app through an intent. It
 * also keeps currentUrl and pageLoading, which drive the refresh menu item, and swaps failed pages
 * for a blank page with a retry dialog. ChromeWebViewClient answers geolocation prompts, parking
 * the pending callback and origin in shared fields until a permission result or a dialog button
 * settles them.
 */
package com.elmezo.Baqarasudaysibedon;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html95943
        extends AndromoActivity
{

    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult checks
     * before answering a pending prompt.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();
    WebView webView;
    MenuItem refreshItem;
    /**
     * URL of the last page whose load started, never about:blank. Refresh and Retry reload it, and
     * handleError compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleError shows its dialog only while this is set.
     */
    private boolean resumed;
    /**
     * -1 means the theme has not been looked up yet; onCreate fills it in.
     */
    int themeId = -1;
    private int lastRequestCode = -1;
    /**
     * While false, sms and smsto links are sent to launchUri. While true, those schemes fall
     * through to the external-link branch of handleUri instead.
     */
    private boolean openLinksExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
     * load can show the loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView setting stays off and every geolocation prompt is denied
     * immediately.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, set together with geoOrigin when runtime permission must be
     * requested first and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Invokes a no-argument WebView method by reflection, ignoring failures.
    private void callWebViewMethod(String methodName) {
        // webView is set to null after the render process dies, so lifecycle calls after that do
        // nothing.
        if (webView != null) {
            try {
                // getMethod finds only public methods that take no parameters and have this exact
                // name.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) { }
        }
    }

    /**
     * Expanding the refresh item's action view marks a load in progress, and onPageFinished
     * collapses it again. Before the menu exists this does nothing, and onCreateOptionsMenu
     * catches up later.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html95943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Html95943_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = ((WebView)findViewById(R.id.webView1));
        webView.setWebChromeClient(new ChromeWebViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings are only called from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // On-screen zoom buttons stay hidden in every case; only pinch zoom follows zoomEnabled.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed, with its MIME type, to whatever app views that type. If no app
        // matches, the URL is opened externally instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrlExternally(webView.getContext(), url);
                }
            }
        });

        String filename = "";
        Intent intent = getIntent();
        String url;
        if (intent != null) {
            // getStringExtra yields null when the extra is absent, and the null check below covers
            // that case.
            filename = intent.getStringExtra("com.elmezo.Baqarasudaysibedon.NAVIGATION_PAGE");
        }

        if ((filename != null) && (!filename.equals("")))
        {
            url = "file:///android_asset/Html95943" + filename;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html95943_webview_content));
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same banner load into the same layout.
        AdBannerLoader.load(this, adLayout, AdSettings.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse it. If a load is already running when
        // the menu appears, it is expanded right away.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, adLayout, AdSettings.Placement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through the WebView's history before leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack()))
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // loadUrl on currentUrl, not reload(), so after an error has swapped in
                    // about:blank, refresh returns to the failed page. reload() is used only when
                    // no page has started yet.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else {
                        webView.reload();
                    }
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Marking the activity as not resumed stops handleError from showing dialogs while paused.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or a result with no pending prompt, go to the base class.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location is allowed only if every requested permission was granted.
        boolean allowed = false;
        // An empty result array, as when the request is interrupted, leaves allowed false. One
        // denial blocks access.
        if (grantResults.length > 0) {
            allowed = true;
            int size = grantResults.length;
            int loop = 0;
            while (loop < size) {
                if (grantResults[loop] != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
                loop++;
            }
        }
        // Passing false for retain makes the WebView ask again on the next request. Clearing both
        // fields stops a later result from answering the same prompt twice.
        geoCallback.invoke(geoOrigin, allowed, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        callWebViewMethod("onResume");
        // Mirrors onPause: WebView resumed, cookie syncing restarted, error dialogs allowed again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved history is restored in onCreate only when the intent carries no navigation
        // page.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Resolves storage-quota and geolocation requests from page scripts, sharing the geolocation
     * fields with the activity.
     */
    final class ChromeWebViewClient
            extends WebChromeClient
    {
        private ChromeWebViewClient()
        {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimate, so an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled) {
                // Both location permissions must already be granted for the origin to be allowed
                // at once, without storing it.
                if ((ContextCompat.checkSelfPermission(Html95943.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html95943.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored first because the answer arrives later, from
                    // onRequestPermissionsResult or from the dialog buttons.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Asks directly unless either permission needs a rationale; in that case the
                    // rationale dialog comes first and its OK button makes the request.
                    if ((!ActivityCompat.shouldShowRequestPermissionRationale(Html95943.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Html95943.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
                        ActivityCompat.requestPermissions(Html95943.this, locationPermissions, 1);
                    }
                    else
                    {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    default:
                                        break;
                                    // Any button other than the positive or negative one leaves the
                                    // prompt unanswered.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The outcome then arrives through
                                        // onRequestPermissionsResult, which answers geoCallback.
                                        ActivityCompat.requestPermissions(Html95943.this, Html95943.locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the origin without remembering the choice.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog with back or an outside tap also denies
                                // the origin.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html95943.this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
                return;
            }
            // Geolocation disabled: every origin is denied.
            callback.invoke(origin, false, false);
        }
    }

    final class PageWebViewClient extends WebViewClient {
        /**
         * Target of the most recent link handled, or a URL the WebView was allowed to load. The
         * about:blank branch of handleUri uses it to recover.
         */
        String lastUrl = "";

        private PageWebViewClient() { }

        private void handleError(final WebView view, String failingUrl) {
            // Only a failure of the main page counts; failing subresources with other URLs are
            // ignored. onPageStarted skips about:blank, so currentUrl still names the failed page
            // for Retry.
            if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
                view.loadUrl("about:blank");
                // No dialog while paused or finishing, because the activity window may be gone.
                // The blank page is loaded either way.
                if ((resumed) && (!isFinishing())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html95943.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (currentUrl != null)
                                        view.loadUrl(currentUrl);
                                }
                            });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        private boolean launchUri(Uri uri, String scheme)
        {
            // lastUrl is recorded before the attempt, so it holds the target even when no app
            // could open it.
            boolean success = false;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                success = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        // Returns true when the link was handled here and the WebView should not load it.
        private boolean handleUri(WebView view, Uri uri) {
            boolean handled = false;
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            boolean attemptOpen = false;

            // Branch order matters: app links first, then special schemes, then external mode,
            // then the asset and blank cases. Every special-scheme branch returns true, so the
            // WebView never loads those URIs.
            if (UriUtils.isAppLink(uri)) {
                attemptOpen = true;
                if (!IntentUtils.openAppLink(Html95943.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayText(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                attemptOpen = true;
                // The number taken from the tel URI is passed through LinkRewriter before the dial
                // intent is built.
                String rawNumber = UriUtils.getPhoneNumber(uri);
                startActivityForAction("android.intent.action.DIAL", LinkRewriter.parse(rawNumber, 5432), R.string.dialer_not_available);
            } else if ((!openLinksExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                attemptOpen = true;
                launchUri(LinkRewriter.rewrite(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                attemptOpen = true;
                startActivityForAction("android.intent.action.VIEW", LinkRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                attemptOpen = true;
                startActivityForAction("android.intent.action.VIEW", LinkRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                attemptOpen = true;
                startActivityForAction("android.intent.action.VIEW", LinkRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                attemptOpen = true;
                startActivityForAction("android.intent.action.VIEW", LinkRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (openLinksExternally) {
                Uri specialUri = null;
                String specialUrl = null;
                try {
                    if (UriUtils.isInternalLink(uri)) {
                        lastUrl = uriString;
                        attemptOpen = false;
                    } else {
                        specialUri = LinkRewriter.toExternal(uri);
                        specialUrl = specialUri.toString();
                        try {
                            IntentUtils.openUrlExternally(view.getContext(), specialUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = specialUrl;
                        attemptOpen = true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isInternalLink(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.getDisplayText(uri))}), Toast.LENGTH_SHORT).show();
                        lastUrl = uriString;
                    } else {
                        if (specialUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayText(specialUri)}), Toast.LENGTH_SHORT).show();
                            lastUrl = specialUrl;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayText(uri)}), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        }
                    }
                    attemptOpen = true;
                }
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                attemptOpen = false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                Uri specialUri = Uri.parse(lastUrl);
                if (specialUri != null) {
                    String specialScheme = specialUri.getScheme();
                    boolean isSpecialUri = ("andromo".equals(specialScheme)) || ("tel".equals(specialScheme)) || ("mailto".equals(specialScheme)) || ("geo".equals(specialScheme)) || ("market".equals(specialScheme)) || ("vnd.youtube".equals(specialScheme)) || ("sms".equals(specialScheme)) || ("smsto".equals(specialScheme));
                    if (isSpecialUri) {
                        handled = true;
                    }
                }
                if (handled)
                    handleUri(view, specialUri);
                else
                    view.loadUrl(lastUrl);
                attemptOpen = true;
            } else {
                // Ordinary URL: the WebView loads it, and it becomes the recovery target.
                lastUrl = uriString;
                attemptOpen = false;
            }

            return attemptOpen;
        }

        /**
         * Starts an activity for the action and URI. An errorMessageId of 0 suppresses the failure
         * toast.
         */
        private boolean startActivityForAction(String action, Uri uri, int errorMessageId) {
            boolean success = false;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception e) {
                success = false;
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return success;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are flushed after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page makes canGoBack false, so the back key in
            // onKeyDown leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so currentUrl keeps the last real page for refresh
            // and Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView is destroyed and the field nulled; the null checks in the
            // lifecycle, key and menu methods then skip it. Returning true reports the crash as
            // handled, so the app keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean attemptOpen = false;
            // A null or empty URL is blocked and stored as lastUrl without going through
            // handleUri.
            if( (url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            attemptOpen = handleUri(view, Uri.parse(url));

            return attemptOpen;
        }
    }
}
