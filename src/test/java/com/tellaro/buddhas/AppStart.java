package com.tellaro.buddhas;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import com.tellaro.buddhas.pages.LeadAlbum;
import com.tellaro.stubserver.StubServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test: surefire's default includes skip the name). Run: mvn -q test-compile exec:exec@start
 * It starts the stand-in server on 127.0.0.1 and points the app at it, then runs the app as Android does:
 * Robolectric creates the manifest's Application (App.onCreate), the launcher activity is looked up from the
 * manifest and started, and each activity that one starts is started in turn, until one stays. It prints the
 * texts that screen shows and writes target/screenshots/start.png.
 * The device's storage outlives a run: the app's SharedPreferences are kept in target/start-device/prefs.json.
 * On the first run the lead pages show; then the person at the device goes through them and agrees to the privacy
 * policy, so the next run goes on to the main screen. Delete target/start-device to start afresh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    static final File DEVICE = new File("target/start-device/prefs.json");

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            restorePrefs(app);
            System.out.println("[start] " + BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME + ", application "
                    + app.getClass().getName() + ", server " + server.getBaseUrl());
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
            assertFalse("no launcher activity in the manifest", found.isEmpty());
            launch.setClassName(app.getPackageName(), found.get(0).activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity shown = runFrom(launch, Long.getLong("start.seconds", 8) * 1000);
            List<String> texts = new ArrayList<>();
            Screenshots.texts(shown.getWindow().getDecorView(), texts);
            System.out.println("[start] " + shown.getClass().getSimpleName() + " shows: " + String.join(" | ", texts));
            File png = Screenshots.savePng(shown.getWindow().getDecorView(), 720, 1280, "start");
            System.out.println("[start] screenshot " + png.getAbsolutePath());
            if (shown instanceof LeadAlbum) {
                agreeOnLeadPages((LeadAlbum) shown);
            }
            savePrefs(app);
        } finally {
            server.stop();
        }
    }

    /** Starts the intent's activity and follows the activities it starts; returns the one that stays. */
    static Activity runFrom(Intent intent, long settleMs) throws Exception {
        Activity current = null;
        for (int hop = 0; hop < 8 && intent != null; hop++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("[start] starting " + cls.getSimpleName());
            current = Robolectric.buildActivity(cls, intent).setup().visible().get();
            final Activity a = current;
            Screenshots.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, settleMs);
            intent = shadowOf(a).getNextStartedActivity();
        }
        return current;
    }

    /**
     * The person at the device turns to the last lead page, taps its start button and agrees to the privacy
     * policy, which ends the first start (the next run goes on to the main screen).
     */
    static void agreeOnLeadPages(LeadAlbum lead) {
        View pager = lead.findViewById(R.id.pagerview);
        for (int page = 0; page < 3; page++) {
            pager.scrollTo(0, page * pager.getHeight());
            pager.requestLayout();
            Screenshots.idleUntil(() -> false, 300);
        }
        View start = Jobs.visible(pager, R.id.startImage);
        if (start == null) return;
        start.performClick();
        Screenshots.idleUntil(() -> false, 300);
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.positiveButton).performClick();
        Screenshots.idleUntil(() -> false, 300);
        Intent next = shadowOf(lead).getNextStartedActivity();
        System.out.println("[start] the user went through the lead pages and agreed; next: "
                + (next == null ? "nothing" : next.getComponent().getShortClassName()));
    }

    static void restorePrefs(Application app) throws Exception {
        if (!DEVICE.exists()) return;
        JSONObject all = new JSONObject(new String(Files.readAllBytes(DEVICE.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> names = all.keys(); names.hasNext(); ) {
            String name = names.next();
            SharedPreferences.Editor ed = app.getSharedPreferences(name, 0).edit();
            JSONObject values = all.getJSONObject(name);
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray tv = values.getJSONArray(key);
                switch (tv.getString(0)) {
                    case "Boolean": ed.putBoolean(key, tv.getBoolean(1)); break;
                    case "Integer": ed.putInt(key, tv.getInt(1)); break;
                    case "Long": ed.putLong(key, tv.getLong(1)); break;
                    case "Float": ed.putFloat(key, (float) tv.getDouble(1)); break;
                    default: ed.putString(key, tv.getString(1));
                }
            }
            ed.commit();
        }
    }

    static void savePrefs(Application app) throws Exception {
        File dir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        JSONObject all = new JSONObject();
        String[] files = dir.list();
        for (String f : files == null ? new String[0] : files) {
            if (!f.endsWith(".xml")) continue;
            String name = f.substring(0, f.length() - 4);
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> e : app.getSharedPreferences(name, 0).getAll().entrySet()) {
                if (e.getValue() instanceof java.util.Set) continue;
                values.put(e.getKey(), new JSONArray().put(e.getValue().getClass().getSimpleName()).put(e.getValue()));
            }
            all.put(name, values);
        }
        DEVICE.getParentFile().mkdirs();
        Files.write(DEVICE.toPath(), all.toString(1).getBytes(StandardCharsets.UTF_8));
    }
}
