/*
 * Starts MainActivity under Robolectric with a chosen saved online preference and a chosen network
 * state, then hands tests its WebView, root layout and controller. The constructor writes the
 * preference and the shadow network capabilities before setup(), so both are in place when the
 * activity is created and resumed. The other helpers read what the activity did through
 * Robolectric shadows, or act as the page does by invoking its JavaScript bridges and
 * WebViewClient callbacks.
 */
package com.rennevan.qxjy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

/** MainActivity as Robolectric starts it, reached the way its WebView and its pages reach it. */
final class App {
  /**
   * The bundled start page; tests compare it with equals because it never carries a suffix.
   */
  static final String LOCAL = "file:///android_asset/www/index.html";
  /**
   * Prefix of the online page; tests use startsWith because whatever follows t= is left unchecked.
   */
  static final String ONLINE = "https://qxjy-online.example/H5/www/index.html?t=";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final FrameLayout root;
  final WebView web;

  /**
   * onlinePref is stored as use_online, and network decides whether the active network reports
   * internet capability.
   */
  App(boolean onlinePref, boolean network) {
    // commit() writes synchronously, so the value is on disk before setup() starts the activity.
    prefs().edit().putBoolean("use_online", onlinePref).commit();
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Fresh capabilities have no internet capability, so with network false the active network is
    // reported without internet access.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    if (network) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    // setup() runs the activity through create, start, resume and a visible window, so the first
    // page load has already been issued.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The first child of the content view is the activity's FrameLayout; tests also reach its
    // child at index 2 as the refresh hint.
    root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) root.getChildAt(0);
  }

  /**
   * The preferences file that the activity's use_online flag is read from and written to.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("tcm_prefs", Context.MODE_PRIVATE);
  }

  String lastUrl() {
    return shadowOf(web).getLastLoadedUrl();
  }

  String lastScript() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  WebViewClient client() {
    return shadowOf(web).getWebViewClient();
  }

  /**
   * Gives the drawable resource the button's background was created from, so tests can compare it
   * with bg_fab_circle or bg_fab_circle_off.
   */
  int fabBackground() {
    return shadowOf(activity.findViewById(R.id.fab_net).getBackground()).getCreatedFromResId();
  }

  Dialog openNetDialog() {
    activity.findViewById(R.id.fab_net).performClick();
    return ShadowDialog.getLatestDialog();
  }

  /** Has the host start the speech engine with the given status. */
  TextToSpeech startEngine(int status) {
    // Must run after the activity has built its engine, because it takes the most recently created
    // instance and fires that instance's init listener.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(status);
    return tts;
  }

  /** Calls a bridge method as the page's JavaScript does. */
  Object call(String bridge, String name, Object... args) throws Exception {
    Object target = shadowOf(web).getJavascriptInterface(bridge);
    // Matches on name and parameter count only; arguments are boxed, and invoke unboxes them, so
    // passing 79 reaches an int parameter.
    for (Method m : target.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(bridge + "." + name);
  }

  /** A private field of the activity, for what no bridge or view shows. */
  Object field(String name) throws Exception {
    // Reads the field reflectively from the live activity, for example dbHelper or ttsCurrentId.
    Field f = MainActivity.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(activity);
  }

  /**
   * getUrl returns the parsed url and every other method returns mainFrame, so isForMainFrame
   * reports the given flag.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(App.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }
}
