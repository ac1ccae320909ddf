/*
 * Starts MainActivity through Robolectric with default preferences and network and prints the
 * loaded URL, whether the network button is online or offline, and whether each of the three
 * JavaScript bridges is registered; it makes no assertions.
 */
package com.rennevan.qxjy;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as Android does, with Robolectric as the host, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    // The WebView is the first child of the activity's own layout inside the content view.
    WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    int bg = shadowOf(activity.findViewById(R.id.fab_net).getBackground()).getCreatedFromResId();
    System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
    // The button's background drawable shows the mode: bg_fab_circle means online, anything else
    // offline.
    System.out.println("button: " + (bg == R.drawable.bg_fab_circle ? "online" : "offline"));
    for (String name : new String[] {"AndroidDB", "AndroidRefresh", "AndroidTTS"}) {
      System.out.println("bridge " + name + ": " + (shadowOf(web).getJavascriptInterface(name) != null));
    }
  }
}
