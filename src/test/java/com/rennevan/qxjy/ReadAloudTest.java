/*
 * Tests the AndroidTTS bridge: speak answers "init" while the engine is starting and "ok" once it
 * is ready, and text given before readiness is spoken when init succeeds. Ends and errors reach
 * the page as a tcmTtsOnEnd call carrying a code, which tests read as the last evaluated script.
 */
package com.rennevan.qxjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
  /**
   * The script evaluated on the page when speech ends; %s is the end code, empty on normal
   * completion.
   */
  private static final String ON_END = "window.tcmTtsOnEnd && window.tcmTtsOnEnd('%s')";

  @Test
  public void speechWaitsForTheEngineThenEndsOnThePage() throws Exception {
    App app = new App(false, false);
    // Before the engine reports init, the text is kept and "init" is returned; a successful init
    // then speaks it.
    assertEquals("init", app.call("AndroidTTS", "speak", "气血"));
    TextToSpeech tts = app.startEngine(TextToSpeech.SUCCESS);
    assertEquals("气血", shadowOf(tts).getLastSpokenText());
    assertTrue(((String) app.call("AndroidTTS", "status")).startsWith("init=true ready=true"));

    assertEquals("ok", app.call("AndroidTTS", "speak", "津液"));
    assertEquals("津液", shadowOf(tts).getLastSpokenText());
    // Blank text is refused with "no-engine".
    assertEquals("no-engine", app.call("AndroidTTS", "speak", " "));
    // Running the main looper delivers the engine's end of speech, which reaches the page with an
    // empty code.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(String.format(ON_END, ""), app.lastScript());

    app.call("AndroidTTS", "stop");
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test
  public void anEngineErrorReachesThePage() throws Exception {
    App app = new App(false, false);
    TextToSpeech tts = app.startEngine(TextToSpeech.SUCCESS);
    app.call("AndroidTTS", "speak", "经穴");
    // The error is reported for the utterance id the activity last issued, and the page receives
    // "engine-err".
    shadowOf(tts).getUtteranceProgressListener().onError((String) app.field("ttsCurrentId"));
    assertEquals(String.format(ON_END, "engine-err"), app.lastScript());
  }

  @Test
  public void aFailedEngineAnswersNoEngine() throws Exception {
    App app = new App(false, false);
    assertEquals("init", app.call("AndroidTTS", "speak", "六经"));
    // A failed init tells the page "no-engine" for the waiting text, and later speak calls answer
    // the same.
    app.startEngine(TextToSpeech.ERROR);
    assertEquals(String.format(ON_END, "no-engine"), app.lastScript());
    assertEquals("no-engine", app.call("AndroidTTS", "speak", "六经"));
  }
}
