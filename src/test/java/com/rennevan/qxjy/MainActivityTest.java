/*
 * Checks MainActivity's page choice, network dialog, WebViewClient handling, pull-to-refresh, back
 * handling and shutdown, each through a fresh App built with a given preference and network state.
 * Interactions are driven as the page or the system would drive them, by clicking views, calling
 * bridges or invoking the client's callbacks directly. Results are read from the last loaded URL,
 * the last evaluated script, the button's background resource and the latest toast.
 */
package com.rennevan.qxjy;

import static com.rennevan.qxjy.App.LOCAL;
import static com.rennevan.qxjy.App.ONLINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsOfflineOnTheLocalPageWithItsBridges() {
    // The network is up but the preference is off, so the local page loads and the button shows
    // its off drawable.
    App app = new App(false, true);
    assertEquals(LOCAL, app.lastUrl());
    assertEquals(R.drawable.bg_fab_circle_off, app.fabBackground());
    for (String name : new String[] {"AndroidDB", "AndroidRefresh", "AndroidTTS"}) {
      assertNotNull(name, shadowOf(app.web).getJavascriptInterface(name));
    }
  }

  @Test
  public void startsOnlineWithTheSavedPrefAndANetwork() {
    App app = new App(true, true);
    // Both the preference and a network are present, so the online page loads and a toast explains
    // that online data is in use.
    assertTrue(app.lastUrl().startsWith(ONLINE));
    assertEquals(R.drawable.bg_fab_circle, app.fabBackground());
    TextView toast = (TextView) ShadowToast.getLatestToast().getView();
    assertEquals("当前使用互联网上的数据，如需脱机使用请下载最新 APP", toast.getText().toString());
  }

  @Test
  public void switchTurnsTheOnlinePagesOnAndOff() {
    App app = new App(false, true);
    // Clicking the network button opens the dialog; its switch mirrors the saved preference.
    Dialog dlg = app.openNetDialog();
    Switch sw = dlg.findViewById(R.id.dlg_sw_net);
    TextView state = dlg.findViewById(R.id.dlg_net_state);
    assertFalse(sw.isChecked());
    assertEquals("本地离线数据", state.getText().toString());

    // Turning the switch on saves use_online, loads the online page and updates both the dialog
    // text and the button.
    sw.setChecked(true);
    assertEquals("在线数据", state.getText().toString());
    assertTrue(app.lastUrl().startsWith(ONLINE));
    assertTrue(App.prefs().getBoolean("use_online", false));
    assertEquals(R.drawable.bg_fab_circle, app.fabBackground());

    sw.setChecked(false);
    assertEquals(LOCAL, app.lastUrl());
    assertEquals(R.drawable.bg_fab_circle_off, app.fabBackground());
    dlg.findViewById(R.id.dlg_btn_close).performClick();
    assertFalse(dlg.isShowing());
  }

  @Test
  public void switchWithoutANetworkKeepsTheLocalPage() {
    // With no network, the dialog states that local data is in use.
    App app = new App(false, false);
    Dialog dlg = app.openNetDialog();
    TextView state = dlg.findViewById(R.id.dlg_net_state);
    assertEquals("未连接网络，暂用本地数据", state.getText().toString());
    ((Switch) dlg.findViewById(R.id.dlg_sw_net)).setChecked(true);
    assertEquals("当前无网络，暂用本地离线数据", ShadowToast.getTextOfLatestToast());
    assertEquals(LOCAL, app.lastUrl());
    // The choice is still saved even though the local page stays, so the button remains off.
    assertTrue(App.prefs().getBoolean("use_online", false));
    assertEquals(R.drawable.bg_fab_circle_off, app.fabBackground());
  }

  @Test
  public void aMainFrameErrorFallsBackToTheLocalPageOnce() {
    App app = new App(true, true);
    WebViewClient client = app.client();
    // A failure on a sub-resource (mainFrame false) is ignored and the online page stays.
    client.onReceivedError(app.web, App.request(ONLINE + "1", false), null);
    assertTrue(app.lastUrl().startsWith(ONLINE));

    // A main-frame failure switches to the local page, turns the button off and shows a toast.
    client.onReceivedError(app.web, App.request(ONLINE + "1", true), null);
    assertEquals(LOCAL, app.lastUrl());
    assertEquals(R.drawable.bg_fab_circle_off, app.fabBackground());
    assertEquals("在线数据加载失败，已切换为本地离线数据", ShadowToast.getTextOfLatestToast());

    // After one fallback, a later main-frame error no longer redirects, so the online URL stays
    // last loaded.
    app.web.loadUrl(ONLINE + "2");
    client.onReceivedError(app.web, App.request(ONLINE + "2", true), null);
    assertEquals(ONLINE + "2", app.lastUrl());
  }

  @Test
  public void linksLeaveTheAppUnlessTheyStayInTheOnlinePages() {
    App app = new App(false, false);
    WebViewClient client = app.client();
    String page = "https://qxjy-online.example/H5/www/other.html";
    // A foreign link is consumed and opened through an ACTION_VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(app.web, App.request("https://example.org/a", true)));
    Intent view = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/a", view.getDataString());
    // While the local page is shown, even an online-site page is consumed; file URLs load inside
    // the WebView.
    assertTrue(client.shouldOverrideUrlLoading(app.web, App.request(page, true)));
    assertFalse(client.shouldOverrideUrlLoading(app.web, App.request("file:///android_asset/www/a.html", true)));

    app.web.loadUrl(ONLINE + "1");
    // Once the online page is showing, links within its site load in place.
    assertFalse(client.shouldOverrideUrlLoading(app.web, App.request(page, true)));
  }

  @Test
  public void pullToRefreshShowsItsHintAndReloads() throws Exception {
    App app = new App(false, false);
    // The hint is the third child of the activity's layout and starts hidden.
    TextView hint = (TextView) app.root.getChildAt(2);
    assertEquals(View.GONE, hint.getVisibility());
    // A pull of 79 shows the pull hint and 80 switches to the release hint.
    app.call("AndroidRefresh", "pull", 79);
    assertEquals(View.VISIBLE, hint.getVisibility());
    assertEquals("下拉刷新主页", hint.getText().toString());
    app.call("AndroidRefresh", "pull", 80);
    assertEquals("松开刷新主页", hint.getText().toString());
    app.call("AndroidRefresh", "cancel");
    assertEquals(View.GONE, hint.getVisibility());

    // After release the home page for the current mode reloads; about:blank makes that reload
    // observable.
    app.web.loadUrl("about:blank");
    app.call("AndroidRefresh", "release");
    assertEquals("正在刷新主页…", hint.getText().toString());
    assertEquals(LOCAL, app.lastUrl());
    // Finishing the page load hides the hint and injects the script that connects pulls to
    // AndroidRefresh.
    app.client().onPageFinished(app.web, LOCAL);
    assertEquals(View.GONE, hint.getVisibility());
    assertTrue(app.lastScript().contains("window.AndroidRefresh.pull("));
  }

  @Test
  public void refreshOnlineReloadsTheOnlinePagesWithoutAToast() throws Exception {
    App app = new App(true, true);
    // Counts the toasts shown so far, so the refresh can be shown to add none.
    int toasts = ShadowToast.shownToastCount();
    app.web.loadUrl("about:blank");
    app.call("AndroidRefresh", "release");
    assertTrue(app.lastUrl().startsWith(ONLINE));
    assertEquals(toasts, ShadowToast.shownToastCount());
  }

  @Test
  public void backGoesToThePageFirst() {
    App app = new App(false, false);
    // Back first asks the page; its answer "true" means the page handled it, "false" lets the
    // activity finish.
    app.activity.onBackPressed();
    assertEquals("window.tcmGoBack ? window.tcmGoBack() : false", app.lastScript());
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(app.activity.isFinishing());
    app.activity.onBackPressed();
    shadowOf(app.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(app.activity.isFinishing());
  }

  @Test
  public void closeShutsTheEngineTheDatabaseAndTheWebViewDown() throws Exception {
    App app = new App(false, false);
    TextToSpeech tts = app.startEngine(TextToSpeech.SUCCESS);
    app.call("AndroidTTS", "speak", "气血");
    SQLiteDatabase db = ((SQLiteOpenHelper) app.field("dbHelper")).getReadableDatabase();
    app.controller.destroy();
    assertFalse(db.isOpen());
    assertTrue(shadowOf(tts).isShutdown());
    assertTrue(shadowOf(app.web).wasDestroyCalled());
    // Running the looper delivers any late end of speech; the script stays null because nothing is
    // evaluated on the destroyed WebView.
    shadowOf(Looper.getMainLooper()).idle(); // the engine's late end of speech
    assertNull(app.lastScript());
  }
}
