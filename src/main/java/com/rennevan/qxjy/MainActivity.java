/*
 * Hosts one full-screen WebView that shows either a bundled offline page or an online page, and
 * gives its JavaScript native services through three bridges: SQLite storage of results, level
 * progress and wrong answers; a pull-to-refresh hint; and Chinese text-to-speech. A saved
 * preference plus a live connectivity check decide which page loads at startup, on refresh and
 * when the floating button's switch changes, and a main-frame load error falls back to the local
 * page once per online load. TTS state is shared between the JavaScript bridge thread and the
 * engine's init callback under a lock on the activity, and speech results return to the page
 * through a window callback. The back key asks the page first and uses the system behaviour only
 * when the page declines.
 */
package com.rennevan.qxjy;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  private WebView webView;
  private DbHelper dbHelper;
  private TextToSpeech tts;
  private static final String PREFS_NAME = "tcm_prefs";
  private static final String KEY_USE_ONLINE = "use_online";
  // 开关 / 悬浮按钮
  private View netFab;
  /**
   * Links stay inside the WebView only when they point at this host and the current page is the
   * online page; every other http(s) link is handed to an external app.
   */
  private static final String ONLINE_HOST = "qxjy-online.example";
  /**
   * Set by fallbackToLocal so that several main-frame errors reload the local page only once; each
   * loadOnline call resets it to false.
   */
  private volatile boolean loadedLocal = false;
  /**
   * Cleared in onDestroy so that TTS end notifications still queued for the UI thread do nothing
   * once the WebView has been destroyed.
   */
  private volatile boolean webAlive = true;
  // TTS 状态
  private volatile boolean ttsReady = false;
  /**
   * True once the engine's init callback has run, whether it succeeded or not; together with
   * ttsReady it separates "still initialising" from "failed".
   */
  private volatile boolean ttsInitDone = false;
  /**
   * Text requested before the engine was ready; only the latest request is kept, and it is spoken
   * or reported as failed when init finishes.
   */
  private volatile String ttsPending = null;
  /**
   * Id of the latest utterance; progress callbacks for any other id are ignored, so an utterance
   * cut off by a newer one does not report an end.
   */
  private volatile String ttsCurrentId = null;
  private volatile String ttsError = null;
  /**
   * Stays "-" until init succeeds, then becomes "ok" or "lang-weak"; it is only reported through
   * status().
   */
  private volatile String ttsLang = "-";

  // ================= 联网开关 =================

  private boolean isOnlineEnabled() {
    // Read fresh on every call and defaults to false, so the app stays on local data until the
    // user turns the switch on.
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
      .getBoolean(KEY_USE_ONLINE, false); // 默认离线优先
  }
  private void setOnlineEnabled(boolean on) {
    // apply() writes to disk in the background, but the in-memory preferences change at once, so
    // the next isOnlineEnabled call already sees the new value.
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_USE_ONLINE, on).apply();
  }

  /** 悬浮按钮随状态切换：在线数据 / 本地离线数据 */
  private void updateFabStyle() {
    if (netFab == null) return;
    // The "online" look needs both the preference and a network right now; with the switch on but
    // no connection the button shows the off style.
    boolean online = isOnlineEnabled() && isNetworkAvailable();
    netFab.setBackgroundResource(online ? R.drawable.bg_fab_circle : R.drawable.bg_fab_circle_off);
  }

  /** 点击悬浮按钮 → 弹出联网开关对话框（随时可切换，即时生效） */
  private void showNetDialog() {
    Dialog dlg = new Dialog(this);
    dlg.setContentView(R.layout.net_dialog);
    Window w = dlg.getWindow();
    if (w != null) w.setBackgroundDrawableResource(android.R.color.transparent);

    Switch swNet = dlg.findViewById(R.id.dlg_sw_net);
    TextView tvState = dlg.findViewById(R.id.dlg_net_state);

    boolean on = isOnlineEnabled();
    boolean hasNet = isNetworkAvailable();
    swNet.setChecked(on);
    tvState.setText(netStateText(on, hasNet));

    swNet.setOnCheckedChangeListener((b, checked) -> {
      // Connectivity is checked again on each toggle rather than reusing the value read when the
      // dialog opened.
      boolean hn = isNetworkAvailable();
      setOnlineEnabled(checked);
      tvState.setText(netStateText(checked, hn));
      updateFabStyle();
      // Three cases: switched on with a network reloads online with the toast; switched off loads
      // local; switched on without a network keeps the current page and only shows a message,
      // while the preference is still saved for the next start or refresh.
      if (checked && hn) loadOnline();
      else if (!checked) webView.loadUrl(URL_LOCAL);
      else Toast.makeText(this, "当前无网络，暂用本地离线数据", Toast.LENGTH_SHORT).show();
    });

    dlg.findViewById(R.id.dlg_btn_close).setOnClickListener(v -> dlg.dismiss());
    dlg.show();
    // The size is set after show(): 82% of the screen width, capped at 420dp; for example, 1080px
    // at density 3 gives min(885.6, 1260), so 885px.
    if (w != null) {
      int width = (int) Math.min(getResources().getDisplayMetrics().widthPixels * 0.82f,
        420 * getResources().getDisplayMetrics().density);
      w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
  }

  private String netStateText(boolean online, boolean hasNet) {
    // Having no network overrides the preference in the text, matching the fact that local data is
    // used in that case.
    if (!hasNet) return "未连接网络，暂用本地数据";
    return online ? "在线数据" : "本地离线数据";
  }

  /**
   * Also used as a prefix test in shouldOverrideUrlLoading; the "?t=" query added by loadOnline
   * keeps startsWith true.
   */
  private static final String URL_ONLINE =
    "https://" + ONLINE_HOST + "/H5/www/index.html";
  private static final String URL_LOCAL = "file:///android_asset/www/index.html";

  // ================= 快速刷新角标（下拉主页）=================

  private TextView refreshHint;

  /**
   * Builds the hint hidden (GONE) and centred at the top of the root; pull() shows it and
   * onPageFinished or cancel() hides it.
   */
  private void buildRefreshHint(FrameLayout root) {
    refreshHint = new TextView(this);
    refreshHint.setTextColor(0xFF0F766E);
    refreshHint.setTextSize(14);
    refreshHint.setGravity(Gravity.CENTER);
    int hp = (int) (20 * getResources().getDisplayMetrics().density);
    int vp = (int) (8 * getResources().getDisplayMetrics().density);
    refreshHint.setPadding(hp, vp, hp, vp);
    refreshHint.setBackgroundResource(R.drawable.bg_refresh_hint);
    refreshHint.setElevation(6 * getResources().getDisplayMetrics().density);
    refreshHint.setVisibility(View.GONE);

    // 避开状态栏（按状态栏高度下移）
    int sb = getResources().getIdentifier("status_bar_height", "dimen", "android");
    // getIdentifier returns 0 when the dimension is missing, and then only the 10dp gap remains;
    // for example, a 72px status bar at density 3 gives a top margin of 72 + 30 = 102px.
    int sbH = (sb > 0) ? getResources().getDimensionPixelSize(sb) : 0;

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
      Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    lp.topMargin = sbH + (int) (10 * getResources().getDisplayMetrics().density);
    root.addView(refreshHint, lp);
  }

  /** 主线程更新刷新角标 */
  private void showRefreshHint(String text) {
    if (refreshHint == null) return;
    refreshHint.setText(text);
    refreshHint.setVisibility(View.VISIBLE);
  }
  private void hideRefreshHint() {
    if (refreshHint != null) refreshHint.setVisibility(View.GONE);
  }

  /** 执行刷新（不重启 APP） */
  private void refreshNow() {
    // The hint stays visible until onPageFinished hides it for the new page; loadOnline(false)
    // skips the toast on refresh.
    showRefreshHint("正在刷新主页…");
    if (isOnlineEnabled() && isNetworkAvailable()) {
      loadOnline(false);
    } else {
      webView.loadUrl(URL_LOCAL);
    }
  }

  /** 下拉刷新桥：网页通过此桥驱动刷新角标与执行 */
  private class RefreshBridge {
    @JavascriptInterface
    public void pull(int dist) {
      // 80 matches the TH threshold in PULL_SCRIPT: a distance of 79 shows the pull text and 80
      // shows the release text.
      runOnUiThread(() -> showRefreshHint(
        dist >= 80 ? "松开刷新主页" : "下拉刷新主页"));
    }
    @JavascriptInterface
    public void release() {
      runOnUiThread(() -> refreshNow());
    }
    @JavascriptInterface
    public void cancel() {
      runOnUiThread(() -> hideRefreshHint());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 状态栏白色 + 黑色图标
    getWindow().setStatusBarColor(Color.WHITE);
    // This flag draws dark status bar icons, which keeps them readable on the white bar set just
    // above.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    dbHelper = new DbHelper(this);

    webView = new WebView(this);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowFileAccessFromFileURLs(true);
    s.setAllowUniversalAccessFromFileURLs(true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        String scheme = uri.getScheme();
        // 只处理 http(s)；file/data 等资源放行给 WebView 自己加载
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        String cur = view.getUrl();
        boolean curOnline = cur != null && cur.startsWith(URL_ONLINE);
        // From the local page even links to ONLINE_HOST go to an external app; only navigation
        // that starts from the online page stays inside.
        boolean inApp = curOnline && ONLINE_HOST.equals(uri.getHost());
        if (!inApp) {
          // If no app can handle the intent, the exception is ignored and true is still returned,
          // so the WebView does not navigate either.
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Exception ignored) {}
          return true;
        }
        return false;
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // 仅主框架请求失败时降级到本地数据
        if (req.isForMainFrame()) fallbackToLocal();
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // 新页面就绪 → 收起刷新角标
        hideRefreshHint();
        // 注入「下拉刷新主页」触发脚本（仅首页生效）
        view.evaluateJavascript(PULL_SCRIPT, null);
      }
    });

    // The JavaScript names here are the ones the page and PULL_SCRIPT use; the bridges are added
    // before the first loadUrl so the first page can already see them.
    webView.addJavascriptInterface(new DbBridge(dbHelper), "AndroidDB");
    webView.addJavascriptInterface(new RefreshBridge(), "AndroidRefresh");
    webView.addJavascriptInterface(new TtsBridge(), "AndroidTTS");

    // TTS 引擎初始化
    initTts();

    // WebView 铺满，右下角悬浮联网开关钮
    FrameLayout root = new FrameLayout(this);
    root.addView(webView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    View fab = LayoutInflater.from(this).inflate(R.layout.fab_net, root, false);
    float d = getResources().getDisplayMetrics().density;
    // The button is 46dp square with an 18dp margin from the bottom and end edges.
    int sz = (int) (46 * d);
    FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(sz, sz, Gravity.BOTTOM | Gravity.END);
    int m = (int) (18 * d);
    fp.setMargins(0, 0, m, m);
    root.addView(fab, fp);
    fab.setOnClickListener(v -> showNetDialog());
    // netFab must be set before updateFabStyle below, because that method returns early while
    // netFab is null.
    netFab = fab;

    // 下拉刷新角标（覆盖在 WebView 之上，顶部居中）
    buildRefreshHint(root);

    setContentView(root);

    updateFabStyle();
    // The same choice refreshNow makes: online only when the preference is on and a network is
    // present, otherwise the bundled page.
    if (isOnlineEnabled() && isNetworkAvailable()) {
      loadOnline();
    } else {
      webView.loadUrl(URL_LOCAL);
    }
  }

  private void loadOnline() { loadOnline(true); }
  /**
   * Clearing the cache, turning caching off and adding a timestamp query make each online load
   * fetch fresh content; the cache mode stays LOAD_NO_CACHE afterwards because nothing resets it.
   */
  private void loadOnline(boolean showToast) {
    if (showToast) showOnlineToast();
    // Re-arms fallbackToLocal so that a failure of this load can switch to local data once.
    loadedLocal = false;
    updateFabStyle();
    webView.clearCache(true);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.loadUrl(URL_ONLINE + "?t=" + System.currentTimeMillis());
  }

  /** 在线底部提示（Toast） */
  private void showOnlineToast() {
    // Shows the custom layout; if inflating it or showing the custom toast throws, a plain text
    // toast is shown instead.
    try {
      View toastView = LayoutInflater.from(this).inflate(R.layout.toast_hint, null);
      Toast toast = new Toast(this);
      toast.setView(toastView);
      toast.setDuration(Toast.LENGTH_LONG);
      float d = getResources().getDisplayMetrics().density;
      toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (88 * d));
      toast.show();
    } catch (Exception e) {
      Toast.makeText(this, "当前使用互联网上的数据，如需脱机使用请下载最新 APP", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns false when the service is missing, when there is no active network
   * (getNetworkCapabilities then returns null), or when anything throws. It only checks that the
   * network claims internet access.
   */
  private boolean isNetworkAvailable() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return false;
      NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
      return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception ignored) {
      return false;
    }
  }

  /** 联网加载失败时切换本地离线数据（每次联网加载仅一次） */
  private void fallbackToLocal() {
    // The check and the set both run on the UI thread, so two errors reported close together
    // cannot both pass the guard.
    runOnUiThread(() -> {
      if (loadedLocal) return;
      loadedLocal = true;
      Toast.makeText(this, "在线数据加载失败，已切换为本地离线数据", Toast.LENGTH_LONG).show();
      // Sets the off style directly, because the preference and the connectivity check may both
      // still say online and updateFabStyle would show the online style.
      if (netFab != null) netFab.setBackgroundResource(R.drawable.bg_fab_circle_off); // 已降级=本地数据
      webView.loadUrl(URL_LOCAL);
    });
  }

  // ================= TTS 语音讲解桥 =================

  private class TtsBridge {
    /**
     * Returns "ok", "init" (queued until the engine is ready), "no-engine" or the stored ttsError;
     * blank text also returns "no-engine".
     */
    @JavascriptInterface
    public String speak(String text) {
      if (tts == null) return "no-engine";
      if (text == null || text.trim().isEmpty()) return "no-engine";   // 文本为空视为无可用朗读内容
      // Uses the same lock as the end of the init callback, so text stored as pending is either
      // picked up by that callback or, if init has already finished, never stored at all.
      synchronized (MainActivity.this) {
        if (ttsReady) {
          runOnUiThread(() -> ttsSpeakNow(text));
          return "ok";
        }
        if (ttsInitDone) {
          return (ttsError != null) ? ttsError : "no-engine";
        }
        // Replaces any earlier pending text; the replaced request is never spoken and gets no end
        // notification.
        ttsPending = text;           // 引擎还在初始化
        return "init";
      }
    }

    @JavascriptInterface
    public String status() {
      String eng;
      try { eng = (tts != null) ? String.valueOf(tts.getDefaultEngine()) : "null"; }
      catch (Exception e) { eng = "?"; }
      // Gives a text such as "init=true ready=true lang=ok engine=<package>"; a failed
      // getDefaultEngine shows "?".
      return "init=" + ttsInitDone + " ready=" + ttsReady + " lang=" + ttsLang + " engine=" + eng;
    }
    @JavascriptInterface
    public void stop() {
      // Clearing pending text means a stop during init also cancels the queued request; stop()
      // itself runs on the UI thread.
      ttsPending = null;
      if (tts != null) runOnUiThread(() -> { if (tts != null) tts.stop(); });
    }
  }

  private void initTts() {
    tts = new TextToSpeech(this, status -> {
      if (status == TextToSpeech.SUCCESS) {
        // The language result only sets ttsLang; ttsReady becomes true even when Chinese data is
        // missing, and speech is still attempted.
        int lr = tts.setLanguage(Locale.CHINA);
        ttsReady = true;
        ttsLang = (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED) ? "lang-weak" : "ok";
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String id) {}
          // Both onError overloads report "engine-err"; a normal finish reports an empty reason.
          @Override public void onDone(String id) { if (id != null && id.equals(ttsCurrentId)) notifyTtsEnd(""); }
          @Override public void onError(String id) { if (id != null && id.equals(ttsCurrentId)) notifyTtsEnd("engine-err"); }
          @Override public void onError(String id, int code) { if (id != null && id.equals(ttsCurrentId)) notifyTtsEnd("engine-err"); }
        });
      } else {
        ttsError = "no-engine";
      }
      // Pending text is handled and ttsInitDone is set inside the same lock that speak() takes, so
      // no request can slip between the two.
      synchronized (MainActivity.this) {
        String pending = ttsPending;
        ttsPending = null;
        if (pending != null) {
          if (ttsReady) ttsSpeakNow(pending); else notifyTtsEnd(ttsError != null ? ttsError : "no-engine");
        }
        ttsInitDone = true;
      }
    });
  }

  private void ttsSpeakNow(String text) {
    // The id comes from the current time, and ttsCurrentId is set before speak() so the engine's
    // callbacks can match it. QUEUE_FLUSH drops any utterance still playing, and because that
    // utterance's id no longer matches, its end is not reported.
    String id = "tcm-" + System.currentTimeMillis();
    ttsCurrentId = id;
    Bundle b = new Bundle();
    // Playing on STREAM_MUSIC means the volume follows the media volume.
    b.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
    int r = tts.speak(text, TextToSpeech.QUEUE_FLUSH, b, id);
    // When the engine rejects the request, no callback will come for this id, so the id is cleared
    // and "speak-fail" is reported directly.
    if (r != TextToSpeech.SUCCESS) {
      ttsCurrentId = null;
      notifyTtsEnd("speak-fail");
    }
  }

  /** 通知网页朗读结束（reason 为空串=正常播完；否则为失败原因码） */
  private void notifyTtsEnd(String reason) {
    runOnUiThread(() -> {
      if (!webAlive || webView == null) return;
      // Keeps only lowercase letters and hyphens so the value can sit inside a single-quoted
      // JavaScript literal; "engine-err" passes unchanged and "Err'x" becomes "rx".
      String r = (reason == null) ? "" : reason.replaceAll("[^a-z\\-]", "");
      webView.evaluateJavascript(
        "window.tcmTtsOnEnd && window.tcmTtsOnEnd('" + r + "')", null);
    });
  }

  // ---------- 返回键：优先交给网页处理后退，网页未处理时才走系统返回 ----------
  @Override
  public void onBackPressed() {
    // The callback receives the JSON-encoded result, so only a literal boolean true counts as
    // handled; "false", "null" or a quoted string fall through to the system back action.
    webView.evaluateJavascript("window.tcmGoBack ? window.tcmGoBack() : false", value -> {
      if (!"true".equals(value)) {
        super.onBackPressed(); // 网页未处理：交给系统默认返回
      }
    });
  }

  // ---------- 生命周期：释放 TTS、数据库与 WebView ----------
  @Override
  protected void onDestroy() {
    // Cleared first so that TTS callbacks arriving during shutdown find webAlive false and skip
    // the destroyed WebView.
    webAlive = false;
    if (tts != null) {
      tts.stop();
      tts.shutdown();
      tts = null;
    }
    if (dbHelper != null) dbHelper.close();
    if (webView != null) webView.destroy();
    super.onDestroy();
  }

  // `DB_VERSION` 4：清空旧的进阶进度；v3 起加进阶进度表
  private static class DbHelper extends SQLiteOpenHelper {
    static final int DB_VERSION = 4;
    DbHelper(Context c) { super(c, "tcm_diagnosis.db", null, DB_VERSION); }
    @Override public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE diagnosis (id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + " feature TEXT NOT NULL DEFAULT 'qxjy', nickname TEXT NOT NULL,"
        + " created_at INTEGER NOT NULL, scores TEXT NOT NULL)");
      // 进阶进度：按 level + sub 记录已过关卡
      db.execSQL("CREATE TABLE jx_progress (level TEXT NOT NULL, sub INTEGER NOT NULL,"
        + " passed_at INTEGER NOT NULL, PRIMARY KEY (level, sub))");
      // 错题表：错误累计次数 + 当前连续答对次数（连续答对 2 次即移除）；与关卡进度独立持久
      db.execSQL("CREATE TABLE jx_wrong (id TEXT PRIMARY KEY,"
        + " name TEXT NOT NULL, wrong_count INTEGER NOT NULL DEFAULT 1,"
        + " streak INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {
      if (o < 2) db.execSQL("ALTER TABLE diagnosis ADD COLUMN feature TEXT NOT NULL DEFAULT 'qxjy'");
      if (o < 3) {
        db.execSQL("CREATE TABLE IF NOT EXISTS jx_progress (level TEXT NOT NULL, sub INTEGER NOT NULL,"
          + " passed_at INTEGER NOT NULL, PRIMARY KEY (level, sub))");
        db.execSQL("CREATE TABLE IF NOT EXISTS jx_wrong (id TEXT PRIMARY KEY,"
          + " name TEXT NOT NULL, wrong_count INTEGER NOT NULL DEFAULT 1,"
          + " streak INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)");
      }
      // Only level progress is cleared; wrong-answer records in jx_wrong are kept.
      if (o < 4) db.execSQL("DELETE FROM jx_progress"); // 清空旧进度
    }
  }

  /**
   * Every method catches its own exceptions and returns a JSON string, so an error never reaches
   * the page as a thrown exception.
   */
  private static class DbBridge {
    private final DbHelper helper;
    DbBridge(DbHelper h) { helper = h; }

    @JavascriptInterface
    public String saveResult(String nickname, String scoresJson, String feature) {
      try {
        // The trimmed nickname must be 1 to 12 characters; "  abc  " passes and is stored as
        // "abc".
        if (nickname == null || nickname.trim().isEmpty() || nickname.trim().length() > 12) {
          return "{\"ok\":false,\"error\":\"invalid nickname\"}";
        }
        if (!"qxjy".equals(feature) && !"liujing".equals(feature) && !"jingxue".equals(feature)) {
          return "{\"ok\":false,\"error\":\"invalid feature\"}";
        }
        // The JSON is parsed only to check it; the raw string is what gets stored.
        new JSONObject(scoresJson); // 校验合法 JSON
        ContentValues cv = new ContentValues();
        cv.put("feature", feature);
        cv.put("nickname", nickname.trim());
        cv.put("created_at", System.currentTimeMillis());
        cv.put("scores", scoresJson);
        long id = helper.getWritableDatabase().insert("diagnosis", null, cv);
        // insert returns -1 on failure, which gives {"ok":false,"id":-1}.
        return "{\"ok\":" + (id > 0) + ",\"id\":" + id + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(e.getMessage()) + "}";
      }
    }

    @JavascriptInterface
    public String queryResults(String feature) {
      try {
        // An unknown feature gets an empty array rather than an error.
        if (!"qxjy".equals(feature) && !"liujing".equals(feature) && !"jingxue".equals(feature)) return "[]";
        JSONArray arr = new JSONArray();
        Cursor c = helper.getReadableDatabase().rawQuery(
          "SELECT id, nickname, created_at, scores FROM diagnosis"
          + " WHERE feature=? ORDER BY created_at DESC",
          new String[]{feature});
        // Rows come newest first; created_at is returned as "time", and scores is parsed back into
        // an object. If any one row fails to parse, the whole call returns "[]".
        while (c.moveToNext()) {
          JSONObject o = new JSONObject();
          o.put("id", c.getLong(0));
          o.put("nickname", c.getString(1));
          o.put("time", c.getLong(2));
          o.put("scores", new JSONObject(c.getString(3)));
          arr.put(o);
        }
        c.close();
        return arr.toString();
      } catch (Exception e) {
        return "[]";
      }
    }

    @JavascriptInterface
    public String deleteResult(long id) {
      try {
        // Gives ok false when no row has that id, because the delete count is 0.
        int n = helper.getWritableDatabase().delete("diagnosis", "id=?", new String[]{String.valueOf(id)});
        return "{\"ok\":" + (n > 0) + "}";
      } catch (Exception e) {
        return "{\"ok\":false,\"error\":\"" + e.getMessage() + "\"}";
      }
    }

    // ---------- 进阶进度与错题 ----------
    @JavascriptInterface
    public String getJxProgress() {
      try {
        JSONArray arr = new JSONArray();
        // Returns the passed (level, sub) pairs in no particular order; the page treats them as a
        // set.
        Cursor c = helper.getReadableDatabase().rawQuery(
          "SELECT level, sub FROM jx_progress", null);
        while (c.moveToNext()) {
          JSONObject o = new JSONObject();
          o.put("level", c.getString(0));
          o.put("sub", c.getInt(1));
          arr.put(o);
        }
        c.close();
        return arr.toString();
      } catch (Exception e) { return "[]"; }
    }

    @JavascriptInterface
    public String saveJxProgress(String level, int sub) {
      try {
        ContentValues cv = new ContentValues();
        cv.put("level", level);
        cv.put("sub", sub);
        cv.put("passed_at", System.currentTimeMillis());
        // (level, sub) is the primary key, so passing a level again only refreshes passed_at and
        // never adds a duplicate row.
        helper.getWritableDatabase().insertWithOnConflict("jx_progress", null, cv,
          SQLiteDatabase.CONFLICT_REPLACE); // 已存在的关卡记录覆盖写入
        return "{\"ok\":true}";
      } catch (Exception e) { return "{\"ok\":false}"; }
    }

    @JavascriptInterface
    public String getJxWrong() {
      try {
        JSONArray arr = new JSONArray();
        Cursor c = helper.getReadableDatabase().rawQuery(
          "SELECT id, name, wrong_count, streak FROM jx_wrong ORDER BY updated_at DESC", null);
        while (c.moveToNext()) {
          JSONObject o = new JSONObject();
          o.put("id", c.getString(0));
          o.put("name", c.getString(1));
          o.put("wrong_count", c.getInt(2));
          o.put("streak", c.getInt(3));
          arr.put(o);
        }
        c.close();
        return arr.toString();
      } catch (Exception e) { return "[]"; }
    }

    @JavascriptInterface
    public String addJxWrong(String id, String name) {
      try {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The update runs first: for an existing row it adds one to the error count and resets the
        // correct-answer streak. The select then shows whether a row exists, and only a new id is
        // inserted with a count of 1. A first miss gives count 1 and streak 0, and a second miss
        // gives count 2 and streak 0. The name of an existing row is never updated.
        db.execSQL("UPDATE jx_wrong SET wrong_count = wrong_count + 1, streak = 0,"
          + " updated_at = ? WHERE id = ?", new Object[]{System.currentTimeMillis(), id});
        Cursor c = db.rawQuery("SELECT 1 FROM jx_wrong WHERE id = ?", new String[]{id});
        boolean exists = c.moveToFirst();
        c.close();
        if (!exists) {
          ContentValues cv = new ContentValues();
          cv.put("id", id);
          cv.put("name", name);
          cv.put("wrong_count", 1);
          cv.put("streak", 0);
          cv.put("updated_at", System.currentTimeMillis());
          db.insert("jx_wrong", null, cv);
        }
        return "{\"ok\":true}";
      } catch (Exception e) { return "{\"ok\":false}"; }
    }

    @JavascriptInterface
    public String jxCorrect(String id) {
      try {
        SQLiteDatabase db = helper.getWritableDatabase();
        // For an unknown id the update changes nothing, and the select then returns 0 with removed
        // false.
        db.execSQL("UPDATE jx_wrong SET streak = streak + 1, updated_at = ? WHERE id = ?",
          new Object[]{System.currentTimeMillis(), id});
        Cursor c = db.rawQuery("SELECT streak FROM jx_wrong WHERE id = ?", new String[]{id});
        int streak = 0;
        if (c.moveToFirst()) streak = c.getInt(0);
        c.close();
        boolean removed = false;
        // The first correct answer gives streak 1 and keeps the row; the second gives 2 and
        // deletes it, returning {"streak":2,"removed":true}. A wrong answer in between resets the
        // streak through addJxWrong.
        if (streak >= 2) { // 连续答对 2 次，从错题表移除
          int n = db.delete("jx_wrong", "id = ?", new String[]{id});
          removed = n > 0;
        }
        return "{\"streak\":" + streak + ",\"removed\":" + removed + "}";
      } catch (Exception e) { return "{\"streak\":0,\"removed\":false}"; }
    }
  }

  /** 注入页面：在首页下拉时驱动系统刷新角标 */
  private static final String PULL_SCRIPT =
    "(function(){"
    + "if(window.__tcmPullInit)return;window.__tcmPullInit=1;"
    + "var sy=null,pd=0,TH=80;"
    + "function home(){var h=document.getElementById('screen-home');return h&&h.classList.contains('active');}"
    + "document.addEventListener('touchstart',function(e){sy=null;pd=0;"
    + "if(window.scrollY<=0&&home())sy=e.touches[0].clientY;"
    + "},{passive:true});"
    + "document.addEventListener('touchmove',function(e){"
    + "if(sy===null)return;pd=e.touches[0].clientY-sy;"
    + "if(pd>0&&window.scrollY<=0&&home()&&window.AndroidRefresh){"
    + "window.AndroidRefresh.pull(Math.round(pd));}"
    + "},{passive:true});"
    + "document.addEventListener('touchend',function(){"
    + "if(sy===null)return;var d=pd;sy=null;pd=0;"
    + "if(!window.AndroidRefresh)return;"
    + "if(d>=TH){window.AndroidRefresh.release();}"
    + "else if(d>0){window.AndroidRefresh.cancel();}"
    + "},{passive:true});"
    + "})();";
}
