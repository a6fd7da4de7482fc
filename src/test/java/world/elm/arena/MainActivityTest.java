/*
 * Runs MainActivity under Robolectric as the launcher starts it, then plays the WebView engine by
 * calling the installed WebView and chrome clients directly with hand-built requests. Each test
 * gets a fresh activity from start. Views are found by walking the window's tree, and dialogs,
 * started intents, toasts and permission requests are read through Robolectric shadows. Most flows
 * call stage first, which clicks Enter and reports home as started and visible, because checkout
 * handling depends on that committed stage. Dialog helpers idle the main looper so that posted UI
 * work runs before anything is asserted.
 */
package world.elm.arena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity as the launcher starts it and plays the WebView engine through its clients. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Root of the game origin with a trailing slash; Enter is expected to load exactly this URL.
   */
  static final String HOME = "https://game.vendor.example/";
  /**
   * Checkout link on another host whose path is /pay/ plus digits and a slash. A leading-zero
   * variant is refused below, so the exact shape matters.
   */
  static final String CHECKOUT = "https://pay.vendor.example/pay/42/";

  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before public void start() {
    // setup drives create, start and resume, so the landing is already laid out when each test
    // begins.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  // --- engine stand-ins ---

  static final class Request implements WebResourceRequest {
    /**
     * The caller chooses the URL, whether it targets the main frame, and the method. The getters
     * always report a non-redirect with a gesture and no headers.
     */
    final String url; final boolean main; final String method;
    Request(String url, boolean main, String method) {
      this.url = url; this.main = main; this.method = method;
    }
    @Override public Uri getUrl() { return Uri.parse(url); }
    @Override public boolean isForMainFrame() { return main; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return true; }
    @Override public String getMethod() { return method; }
    @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
  }

  /**
   * Records what the activity does with a page's capture request: grant stores the resource array,
   * and deny sets denied. If neither is called, the request is still pending.
   */
  static final class Capture extends PermissionRequest {
    final String origin; final String[] resources; String[] granted; boolean denied;
    Capture(String origin, String... resources) {
      this.origin = origin; this.resources = resources;
    }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  // --- helpers ---

  List<View> views() {
    // Breadth-first walk: children are appended to the list being iterated, so the bound grows
    // until every descendant of the decor view has been visited once.
    List<View> all = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
    for (int i = 0; i < all.size(); i++) {
      if (!(all.get(i) instanceof ViewGroup)) continue;
      ViewGroup group = (ViewGroup) all.get(i);
      for (int c = 0; c < group.getChildCount(); c++) all.add(group.getChildAt(c));
    }
    return all;
  }

  List<String> texts() {
    // Texts keep the walk's order, which lets the landing tests compare against an ordered list.
    return views().stream().filter(TextView.class::isInstance)
        .map(view -> ((TextView) view).getText().toString()).collect(Collectors.toList());
  }

  <T extends View> T find(Class<T> type) {
    return views().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }

  String string(int id) { return activity.getString(id); }

  WebView enter() {
    // Clicks the first Button in the tree, which on the landing is Enter. Returns the added
    // WebView, or null if none exists.
    find(Button.class).performClick();
    return find(WebView.class);
  }

  /**
   * Reads back the clients the activity installed, so that callbacks can be fired as the engine
   * would fire them.
   */
  WebViewClient client(WebView web) { return shadowOf(web).getWebViewClient(); }

  WebChromeClient chrome(WebView web) { return shadowOf(web).getWebChromeClient(); }

  /** Enters and lets the home stage commit: the page starts, then becomes visible. */
  WebView stage() {
    WebView web = enter();
    // Start followed by commit-visible follows the engine's order. A checkout dialog appears only
    // after this commit.
    client(web).onPageStarted(web, HOME, null);
    client(web).onPageCommitVisible(web, HOME);
    return web;
  }

  boolean navigate(WebView web, String url, boolean main, String method) {
    // True means the activity kept the WebView from loading the URL itself.
    return client(web).shouldOverrideUrlLoading(web, new Request(url, main, method));
  }

  AlertDialog dialog() {
    // Idling first runs any posted dialog show. A latest dialog that was dismissed or cancelled
    // counts as no dialog.
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    // Idles again so that work posted by the button, such as a permission request or an intent,
    // has happened before asserting.
    ShadowLooper.idleMainLooper();
  }

  void assertLanding(int copy) {
    // The landing counts as back only when no WebView remains in the tree and the given message is
    // shown.
    assertNull(find(WebView.class));
    assertTrue(texts().contains(string(copy)));
  }

  /** Asks for the microphone, allows it and lets Android grant it. */
  Capture grantMicrophone(WebView web) {
    Capture request = new Capture(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome(web).onPermissionRequest(request);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // The runtime request code is read back so the result reaches the same pending capture. The
    // application is granted RECORD_AUDIO first, so the platform state agrees with the result
    // delivered.
    int code = shadowOf(activity).getLastRequestedPermission().requestCode;
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO);
    activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_GRANTED});
    return request;
  }

  // --- jobs ---

  @Test public void landingShowsMarkNameIntroOriginAndEnter() {
    // The mark needs a drawable. Texts in tree order are name, intro, origin without a trailing
    // slash, then the button label.
    assertNotNull(find(ImageView.class).getDrawable());
    assertEquals(List.of("Arena", "Play live in the Arena web app.", "https://game.vendor.example",
        "Enter"), texts());
  }

  /**
   * The pl qualifier sets the system locale, so resources resolve to the Polish strings.
   */
  @Config(qualifiers = "pl")
  @Test public void landingIsPolishUnderAPolishSystem() {
    assertEquals(List.of("Arena", "Graj na żywo w aplikacji internetowej Arena.",
        "https://game.vendor.example", "Wejdź"), texts());
  }

  @Test public void enterOpensOneLockedDownWebViewOnHome() {
    Button button = find(Button.class);
    button.performClick();
    WebView web = find(WebView.class);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    // A second click must reuse the same WebView, and its parent must hold only it.
    button.performClick();
    assertSame(web, find(WebView.class));
    assertEquals(1, ((ViewGroup) web.getParent()).getChildCount());
  }

  @Test public void navigationStaysOnTheOrigin() {
    WebView web = stage();
    // Main-frame GETs on the origin load normally (false). Another host, a host that merely begins
    // with the origin's name, and a subframe navigation are each overridden (true).
    assertFalse(navigate(web, HOME + "lobby?x=1", true, "GET"));
    assertTrue(navigate(web, "https://other.example/", true, "GET"));
    assertTrue(navigate(web, "https://game.vendor.example.other.example/", true, "GET"));
    assertTrue(navigate(web, HOME + "lobby", false, "GET"));

    // Subresources on the origin pass through with a null response. Off-origin ones receive a 403
    // response in place of the real fetch.
    assertNull(client(web).shouldInterceptRequest(web, new Request(HOME + "app.js", false, "GET")));
    WebResourceResponse blocked = client(web).shouldInterceptRequest(web,
        new Request("https://cdn.other.example/app.js", false, "GET"));
    assertEquals(403, blocked.getStatusCode());

    // If a page from another origin still starts, the WebView is removed and the connection-failed
    // landing is shown.
    client(web).onPageStarted(web, "https://other.example/", null);
    assertLanding(R.string.connection_failed);
  }

  @Test public void mainFrameFailuresReturnToTheLanding() {
    WebView web = stage();
    // A 404 on the main frame keeps the WebView. A transport error, a 503 and a gone renderer each
    // return to the landing.
    client(web).onReceivedHttpError(web, new Request(HOME, true, "GET"),
        new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
    assertSame(web, find(WebView.class));

    client(web).onReceivedError(web, new Request(HOME, true, "GET"), null);
    assertLanding(R.string.connection_failed);

    web = stage();
    client(web).onReceivedHttpError(web, new Request(HOME, true, "GET"),
        new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
    assertLanding(R.string.connection_failed);

    web = stage();
    // Returning true tells WebView the renderer loss was handled, so the app process is not killed
    // with it.
    assertTrue(client(web).onRenderProcessGone(web, null));
    assertLanding(R.string.connection_failed);
  }

  @Test public void checkoutOpensInTheBrowserAfterConfirm() {
    WebView web = stage();
    // The checkout URL is overridden and turned into a confirm dialog instead of loading in the
    // WebView.
    assertTrue(navigate(web, CHECKOUT, true, "GET"));
    AlertDialog dialog = dialog();
    assertEquals(string(R.string.checkout_title), shadowOf(dialog).getTitle().toString());
    assertEquals(string(R.string.checkout), shadowOf(dialog).getMessage().toString());
    click(dialog, AlertDialog.BUTTON_POSITIVE);
    // Confirm starts a browsable VIEW intent for the exact URL, and the game WebView stays in
    // place.
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(CHECKOUT, open.getDataString());
    assertSame(web, find(WebView.class));
  }

  @Test public void checkoutWithoutABrowserToasts() {
    // With checkActivities, starting an intent that no activity resolves fails, so the activity
    // has to show the browser_unavailable toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    WebView web = stage();
    navigate(web, CHECKOUT, true, "GET");
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(string(R.string.browser_unavailable), ShadowToast.getTextOfLatestToast());
  }

  @Test public void checkoutNeedsTheCommittedStageAndAGetOfTheExactShape() {
    WebView web = enter();
    // Before onPageCommitVisible, a checkout link is still blocked, but no dialog appears.
    assertTrue(navigate(web, CHECKOUT, true, "GET"));
    assertNull("not before the home stage commits", dialog());
    client(web).onPageCommitVisible(web, HOME);
    // After commit, a POST and a number with a leading zero are also blocked silently.
    assertTrue(navigate(web, CHECKOUT, true, "POST"));
    assertTrue(navigate(web, "https://pay.vendor.example/pay/042/", true, "GET"));
    assertNull(dialog());
  }

  @Test public void captureAllowedGrantsAfterAndroidPermission() {
    WebView web = stage();
    Capture request = grantMicrophone(web);
    // The capture dialog names the page origin without a trailing slash, and an audio capture
    // requests only RECORD_AUDIO.
    assertEquals(activity.getString(R.string.capture_mic, "https://game.vendor.example"),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
        List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), List.of(request.granted));

    // Once a capture is granted, checkout shows the checkout_host message instead of the plain
    // checkout text.
    navigate(web, CHECKOUT, true, "GET");
    assertEquals(string(R.string.checkout_host), shadowOf(dialog()).getMessage().toString());
  }

  @Test public void captureRefusalsDenyTheRequest() {
    WebView web = stage();
    // The negative button denies the request. An off-origin request and a MIDI sysex request are
    // denied at once, with no dialog.
    Capture request = new Capture(HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome(web).onPermissionRequest(request);
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(request.denied);

    Capture other = new Capture("https://other.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome(web).onPermissionRequest(other);
    Capture midi = new Capture(HOME, PermissionRequest.RESOURCE_MIDI_SYSEX);
    chrome(web).onPermissionRequest(midi);
    assertTrue(other.denied && midi.denied);
    assertNull(dialog());

    // A request the page withdraws while its dialog is open closes that dialog.
    Capture cancelled = new Capture(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
        PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome(web).onPermissionRequest(cancelled);
    assertNotNull(dialog());
    chrome(web).onPermissionRequestCanceled(cancelled);
    assertNull(dialog());

    Capture refused = new Capture(HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome(web).onPermissionRequest(refused);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // Allow alone settles nothing; denial waits for the Android permission result.
    assertFalse(refused.denied);
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(refused.denied);
  }

  @Test public void hidingPausesAndShowingResumesTheSameWebView() {
    WebView web = stage();
    // Stopping hides and pauses the WebView, and restart then resumes and shows the same instance.
    controller.pause().stop();
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.restart().resume();
    assertSame(web, find(WebView.class));
    assertEquals(View.VISIBLE, web.getVisibility());
    assertTrue(shadowOf(web).wasOnResumeCalled());
  }

  @Test public void hidingAfterACaptureGrantEndsTheBroadcast() {
    WebView web = stage();
    // With a granted capture, hiding destroys the WebView instead of pausing it, and the landing
    // says the broadcast stopped.
    grantMicrophone(web);
    controller.pause().stop();
    assertTrue(shadowOf(web).wasDestroyCalled());
    assertLanding(R.string.broadcast_stopped);
  }

  @Test public void backWalksArenaHistoryThenTheLandingThenExits() {
    WebView web = stage();
    // Two history entries let goBack run once. After that, back returns to the landing, and only a
    // back from the landing finishes the activity.
    shadowOf(web).pushEntryToHistory(HOME);
    shadowOf(web).pushEntryToHistory(HOME + "lobby");
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed();
    assertLanding(R.string.return_anytime);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test public void arenaLanguageCookieTurnsNativeTextPolish() {
    stage();
    // The cookie is set on the home URL with no pl qualifier. Leaving by back makes the landing
    // text Polish, because the cookie outranks the system language.
    CookieManager.getInstance().setCookie(HOME, "arena_lang=pl");
    activity.onBackPressed();
    assertTrue(texts().contains("Arena jest zamknięta. Możesz wrócić w każdej chwili."));
  }
}
