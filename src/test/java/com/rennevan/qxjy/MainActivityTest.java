package com.rennevan.qxjy;

import static com.rennevan.qxjy.App.LOCAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsOfflineOnTheLocalPageWithItsBridges() {
    App app = new App(false, true);
    assertEquals(LOCAL, app.lastUrl());
    assertEquals(R.drawable.bg_fab_circle_off, app.fabBackground());
    for (String name : new String[] {"AndroidDB", "AndroidRefresh", "AndroidTTS"}) {
      assertNotNull(name, shadowOf(app.web).getJavascriptInterface(name));
    }
  }
}
