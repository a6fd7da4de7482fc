/*
 * Shows the web app in one WebView that is built on demand from a native landing screen and
 * destroyed whenever the activity goes back to that screen. A WebViewClient keeps top-level
 * navigation and subresource loads on the configured origin and records whether the committed page
 * is the home stage. That flag, visibility and the current WebView together gate every checkout
 * and capture decision through inArena. A capture request passes a native dialog, then Android
 * runtime permissions, then a final recheck. pending and prompt keep at most one request and one
 * dialog open, and callbacks compare their view with web so a disposed instance is ignored.
 */
package world.elm.arena;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Bare Android System WebView over the Arena web application. No app-specific
 * web object is exposed to page JavaScript.
 *
 * WebView remains paused while hidden. The top-level page may navigate only to
 * the configured Arena origin; iframes cannot navigate it, other-origin
 * subresources and popups are denied, and the sole exception is the exact
 * checkout page opened in the browser.
 */
public final class MainActivity extends Activity {
  /**
   * Built when the activity is instantiated, so a malformed Config.URL stops the activity from
   * being constructed.
   */
  private final ArenaUrls urls = new ArenaUrls(Config.URL);
  private FrameLayout root;
  private WebView web;
  private AlertDialog prompt;
  /**
   * The capture request awaiting consent. While set it blocks new capture requests and checkouts,
   * and grant and reject act only on this exact request.
   */
  private PermissionRequest pending;
  /**
   * Set by the first capture grant in the current WebView and cleared only by disposeWeb. It makes
   * onStop destroy the WebView instead of pausing it and changes the checkout message.
   */
  private boolean captureGranted;
  /**
   * True only after the current page has committed as the home stage. Each page start clears it,
   * so a load still in progress never counts as being in Arena.
   */
  private boolean committedStage;
  /**
   * Never reset once an Arena page commits, so from then on the arena_lang cookie can override the
   * system language.
   */
  private boolean visitedArena;
  private boolean foreground;
  /**
   * True between requestPermissions and its result; new capture requests are denied meanwhile.
   */
  private boolean waitingForAndroid;
  /**
   * Incremented for each runtime request, so a late result carrying an older code is ignored.
   */
  private int permissionCode;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    root = new FrameLayout(this);
    root.setBackgroundColor(getColor(R.color.ink));
    // Pads root by the system bars, cutout and keyboard, then consumes the insets so children
    // don't apply them a second time.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      Insets i = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
      v.setPadding(i.left, i.top, i.right, i.bottom);
      return WindowInsets.CONSUMED;
    });
    setContentView(root);
    // From API 33 back arrives through the dispatcher; older versions use onBackPressed. Both end
    // in back().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }
    landing(R.string.intro);
  }

  private int dp(int value) {
    // For example, at density 2.75, 24 dp gives round(66.0) = 66 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int sp, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    view.setPadding(0, dp(6), 0, dp(6));
    return view;
  }

  /**
   * Native chrome follows the preferred Android language until the top-level
   * Arena page explicitly sets the first-party `arena_lang` preference.
   */
  private Resources nativeStrings() {
    Configuration configuration = new Configuration(getResources().getConfiguration());
    // The cookie is read only after visitedArena is set; before that the system language decides
    // alone.
    configuration.setLocale(Locale.forLanguageTag(ArenaLanguage.select(
        Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage(),
        visitedArena ? CookieManager.getInstance().getCookie(urls.home) : null)));
    return createConfigurationContext(configuration).getResources();
  }

  /** Native landing screen showing the intro or a status message. */
  private void landing(int copy) {
    Resources strings = nativeStrings();
    // Cancels any pending request and dialog and destroys the WebView, so the landing screen never
    // coexists with live web content.
    disposeWeb();
    root.removeAllViews();
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    column.setPadding(dp(24), dp(20), dp(24), dp(20));

    ImageView mark = new ImageView(this);
    mark.setImageResource(R.mipmap.ic_arena);
    column.addView(mark, dp(76), dp(76));

    TextView title = text(strings.getString(R.string.app_name), 32, Color.WHITE);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    column.addView(title);
    column.addView(text(strings.getString(copy), 16, 0xFFDDDDED));
    // Shows the canonical rebuilt origin, not the configured string.
    TextView origin = text(urls.origin, 14, 0xFFBBBBCF);
    origin.setPadding(0, dp(10), 0, dp(24));
    column.addView(origin);

    Button enter = new Button(this);
    enter.setAllCaps(false);
    enter.setText(strings.getString(R.string.enter));
    enter.setBackgroundTintList(getColorStateList(R.color.lime));
    enter.setTextColor(getColor(R.color.ink));
    // Taps are ignored while another window covers the button.
    enter.setFilterTouchesWhenObscured(true);
    enter.setOnClickListener(v -> openArena());
    column.addView(enter, dp(230), dp(56));

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(column);
    root.addView(scroll);
  }

  private void openArena() {
    // A second tap while a WebView exists does nothing, so only one instance is ever live.
    if (web != null) return;
    WebView.setWebContentsDebuggingEnabled(false);
    WebView view = new WebView(this);
    // web is assigned before the clients are attached, so their view == web checks match this
    // instance.
    web = view;
    view.setBackgroundColor(getColor(R.color.ink));
    // No view state is saved, and onCreate always calls landing, so pages are never restored after
    // the activity is recreated.
    view.setSaveEnabled(false);

    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setGeolocationEnabled(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    // Media may autoplay without a tap; microphone and camera still go through the native consent
    // below.
    settings.setMediaPlaybackRequiresUserGesture(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    view.setWebViewClient(new Navigation());
    view.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        // A request from a WebView that has since been replaced is denied without a dialog.
        if (view != web) request.deny(); else requestCapture(request);
      }

      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Only a cancel of the request being shown clears state; cancels of any other request are
        // ignored.
        if (request == pending) { pending = null; dismissPrompt(); }
      }
    });

    root.removeAllViews();
    root.addView(view);
    // The home URL is itself a stage, so the first commit sets committedStage.
    view.loadUrl(urls.home);
  }

  /**
   * Rechecked at every decision, because the page or visibility can change between a dialog
   * appearing and a tap: visible, not finishing, a live WebView, and a committed URL on the home
   * stage.
   */
  private boolean inArena() {
    return foreground && !isFinishing() && web != null
        && committedStage && urls.isStage(web.getUrl());
  }

  /** Only failures of the current WebView return to the landing screen. */
  private void failed(WebView attempt) {
    if (attempt == web) landing(R.string.connection_failed);
  }

  /**
   * Filters all traffic: returning true cancels a navigation, and a non-null response replaces a
   * load.
   */
  private final class Navigation extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Subframe navigations and navigations from a stale WebView are always cancelled.
      if (view != web || !request.isForMainFrame()) return true;
      String target = request.getUrl().toString();
      if (urls.isPage(target)) return false;
      // Checkout is offered only for a GET that is not a redirect, made from the home stage with
      // no dialog or capture request open. Either way the target never loads in the WebView, and
      // every other target is dropped silently.
      if (ArenaUrls.isCheckout(target) && "GET".equals(request.getMethod())
          && !request.isRedirect() && inArena() && pending == null && prompt == null) {
        confirmCheckout(target);
      }
      return true;
    }

    @Override public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
      // Runs for every request, not only the current WebView's; anything off the origin gets an
      // empty 403 instead of a network fetch.
      if (urls.isPage(request.getUrl().toString())) return null;
      return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
          null, new ByteArrayInputStream(new byte[0]));
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      if (web != view) return;
      // A new load invalidates the stage, and with it any capture request or dialog tied to the
      // old page.
      committedStage = false;
      cancelRequests();
      // A page start off the origin, for example after a redirect, returns to the landing screen.
      if (!urls.isPage(url)) failed(view);
    }

    @Override public void onPageCommitVisible(WebView view, String url) {
      if (web != view) return;
      // The reported URL and the WebView's current URL must both agree before a commit counts.
      if (urls.isPage(url) && urls.isPage(view.getUrl())) visitedArena = true;
      committedStage = urls.isStage(url) && urls.isStage(view.getUrl());
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request,
        WebResourceError error) {
      if (request.isForMainFrame()) failed(view);
    }

    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse response) {
      // Only a 5xx on the main frame abandons the page; 4xx pages stay shown.
      if (request.isForMainFrame() && response.getStatusCode() >= 500) failed(view);
    }

    /**
     * Returning true tells WebView the crash was handled, so the app process is not killed; failed
     * leaves the page only if the crashed view is the current one.
     */
    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      failed(view);
      return true;
    }
  }

  /** Native consent before opening the checkout page in the browser. */
  private void confirmCheckout(String target) {
    Resources strings = nativeStrings();
    // The message changes once capture has been granted in this WebView.
    prompt = new AlertDialog.Builder(this)
        .setTitle(strings.getString(R.string.checkout_title))
        .setMessage(strings.getString(captureGranted ? R.string.checkout_host
            : R.string.checkout))
        .setNegativeButton(strings.getString(R.string.cancel), null)
        .setPositiveButton(strings.getString(R.string.open_vault), (dialog, which) -> {
          // Checked again at tap time, since the page may have navigated while the dialog was
          // open.
          if (!inArena() || !ArenaUrls.isCheckout(target)) return;
          // CATEGORY_BROWSABLE limits the handlers to apps that accept links opened from a
          // browser.
          Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(target))
              .addCategory(Intent.CATEGORY_BROWSABLE);
          // With no handler, or a refused launch, the user sees a toast and the WebView stays on
          // the page.
          try { startActivity(open); }
          catch (ActivityNotFoundException | SecurityException missing) {
            Toast.makeText(this, strings.getString(R.string.browser_unavailable),
                Toast.LENGTH_LONG).show();
          }
        }).create();
    showPrompt();
  }

  private void showPrompt() {
    prompt.setOnDismissListener(dialog -> {
      // Clears prompt only if it still holds this dialog, so dismissing an older dialog can't
      // clear a newer one.
      if (prompt == dialog) prompt = null;
    });
    prompt.show();
    // The button exists only after show(), which is why this comes after it.
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).setFilterTouchesWhenObscured(true);
  }

  private void dismissPrompt() {
    if (prompt != null) prompt.dismiss();
    prompt = null;
  }

  /** Only current-stage microphone/camera requests can reach native consent. */
  private void requestCapture(PermissionRequest request) {
    String[] resources = request.getResources();
    // Denies requests from any other origin or from off the stage, requests made while a request,
    // dialog or system prompt is open, and requests for no resources or more than two.
    if (!inArena() || !urls.isOrigin(request.getOrigin().toString())
        || pending != null || prompt != null || waitingForAndroid
        || resources.length == 0 || resources.length > 2) {
      request.deny();
      return;
    }

    // needed collects only permissions not already held; any resource other than audio or video
    // denies the whole request.
    ArrayList<String> needed = new ArrayList<>();
    for (String resource : resources) {
      String permission;
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
        permission = android.Manifest.permission.RECORD_AUDIO;
      } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        permission = android.Manifest.permission.CAMERA;
      } else {
        request.deny();
        return;
      }
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        needed.add(permission);
      }
    }

    // For example, [audio, video] gives capture_both, [video] gives capture_camera and [audio]
    // gives capture_mic.
    boolean wantsVideo = Arrays.asList(resources)
        .contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    Resources strings = nativeStrings();
    int message = resources.length == 2 ? R.string.capture_both
        : wantsVideo ? R.string.capture_camera : R.string.capture_mic;
    pending = request;
    // The message is formatted with the canonical origin, so the dialog names the site asking.
    prompt = new AlertDialog.Builder(this)
        .setTitle(strings.getString(R.string.capture_title))
        .setMessage(strings.getString(message, urls.origin))
        .setNegativeButton(strings.getString(R.string.not_now), (dialog, which) -> reject(request))
        .setOnCancelListener(dialog -> reject(request))
        .setPositiveButton(strings.getString(R.string.allow), (dialog, which) -> {
          // The request may have been cancelled, or the page may have changed, while the dialog
          // was open.
          if (pending != request || !inArena()) { reject(request); return; }
          if (needed.isEmpty()) { grant(request); return; }
          waitingForAndroid = true;
          // The pre-incremented code is the one onRequestPermissionsResult accepts.
          requestPermissions(needed.toArray(new String[0]), ++permissionCode);
        }).create();
    showPrompt();
  }

  @Override public void onRequestPermissionsResult(
      int code, String[] names, int[] results) {
    super.onRequestPermissionsResult(code, names, results);
    // Results for other codes, or arriving when none is awaited, are ignored.
    if (!waitingForAndroid || code != permissionCode) return;
    waitingForAndroid = false;
    PermissionRequest request = pending;
    if (request == null) return;
    // An empty result, as after an interrupted system dialog, counts as a refusal.
    if (results.length == 0 || results.length != names.length) { reject(request); return; }
    for (int result : results) {
      if (result != PackageManager.PERMISSION_GRANTED) { reject(request); return; }
    }
    grant(request);
  }

  private void grant(PermissionRequest request) {
    if (request != pending) return;
    // Rechecks stage, origin and each permission, since any of them may have changed since the
    // dialog.
    if (!inArena() || !urls.isOrigin(request.getOrigin().toString())) {
      reject(request);
      return;
    }
    // Every non-video resource maps to RECORD_AUDIO here; requestCapture already denied any other
    // type.
    for (String resource : request.getResources()) {
      String permission = PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
          ? android.Manifest.permission.CAMERA
          : android.Manifest.permission.RECORD_AUDIO;
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        reject(request);
        return;
      }
    }
    // pending is cleared before the grant, so a later reject of this request does nothing.
    pending = null;
    captureGranted = true;
    request.grant(request.getResources());
  }

  private void reject(PermissionRequest request) {
    // Does nothing unless this is the outstanding request, so a request is denied here at most
    // once.
    if (pending != request) return;
    pending = null;
    request.deny();
  }

  private void cancelRequests() {
    if (pending != null) reject(pending);
    dismissPrompt();
  }

  private void disposeWeb() {
    cancelRequests();
    committedStage = false;
    // The grant belonged to the WebView being destroyed.
    captureGranted = false;
    if (web != null) {
      WebView view = web;
      // web is cleared before destroy, so callbacks arriving during teardown fail their view ==
      // web checks.
      web = null;
      root.removeView(view);
      view.destroy();
    }
  }

  @Override protected void onStart() {
    super.onStart();
    foreground = true;
    if (web != null) {
      web.setVisibility(View.VISIBLE);
      web.onResume();
    }
  }

  @Override protected void onStop() {
    foreground = false;
    cancelRequests();
    // Once capture has been granted, leaving the foreground destroys the WebView instead of
    // pausing it, so capture can't go on while hidden.
    if (captureGranted) {
      landing(R.string.broadcast_stopped);
    } else if (web != null) {
      web.setVisibility(View.INVISIBLE);
      web.onPause();
    }
    super.onStop();
  }

  @Override protected void onDestroy() {
    disposeWeb();
    super.onDestroy();
  }

  /** Goes back within Arena pages; otherwise returns to the landing screen, or exits from it. */
  private void back() {
    if (web != null && web.canGoBack()) {
      WebBackForwardList history = web.copyBackForwardList();
      // For example, history [home, page2] at index 1 gives previous 0, an Arena page, so it goes
      // back; at index 0, previous is -1 and the landing screen is shown.
      int previous = history.getCurrentIndex() - 1;
      if (previous >= 0 && urls.isPage(history.getItemAtIndex(previous).getUrl())) {
        web.goBack();
        return;
      }
    }
    if (web != null) landing(R.string.return_anytime);
    else finish();
  }

  /**
   * Reached below API 33; newer versions use the dispatcher callback registered in onCreate.
   */
  @Override public void onBackPressed() { back(); }
}
