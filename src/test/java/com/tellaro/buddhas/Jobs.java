package com.tellaro.buddhas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.tools.ASDownService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import java.util.ArrayList;
import java.util.List;

/** Helpers for the job tests: open a screen as Android would, act as the user, wait for the server's answer. */
public final class Jobs {
    private Jobs() {}

    /** Creates, starts, resumes and shows the activity with the intent (extras as its callers put them). */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
        T a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        idle(300);
        return a;
    }

    /** Runs the main looper for about ms milliseconds, letting requests to the stand-in server come back. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        Screenshots.idleUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    /**
     * Runs the main looper until done() holds, for at most 15 s (a loaded machine is slow); a condition that
     * throws because the screen isn't there yet counts as not done.
     */
    public static void until(java.util.function.BooleanSupplier done) {
        Screenshots.idleUntil(() -> {
            try {
                return done.getAsBoolean();
            } catch (RuntimeException notYet) {
                return false;
            }
        }, 15000);
    }

    /** Android binds FileDownloader's download service for the bookstore; Robolectric needs its binder handed over. */
    public static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(intent));
    }

    /**
     * Android runs the download service that the library's pages start (ASDownManager); Robolectric only records
     * the start: once a download is asked for, this hands the recorded starts to one ASDownService, which then
     * downloads from the stand-in.
     */
    public static void runDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        until(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.hasExtra("key_download_entry")));
        ServiceController<ASDownService> service = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(ASDownService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
    }

    /** A finger pulls the refresh layout up past its footer (at the end of its list) and lets go; the load starts. */
    public static void pullUp(View refreshLayout) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {1000, 900, -100, -100};
        for (int i = 0; i < actions.length; i++) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 50, actions[i], 0, ys[i], 0));
        }
        idle(300);
    }

    /** The activity that the given one started last, or null. */
    public static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts the view shows (Screenshots.texts), in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        Screenshots.texts(v, out);
        return out;
    }

    /** The texts the view shows, joined by "|". */
    public static String shown(View v) {
        return String.join("|", texts(v));
    }

    public static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /** The shown view with the id at or below v, or null. */
    public static View visible(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = visible(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Logs in through LoginPage as the user does (phone, password, the login button); returns the user. */
    public static UserData login(String phone, String password) {
        App app = (App) RuntimeEnvironment.getApplication();
        LoginPage page = open(LoginPage.class, null);
        ((EditText) page.findViewById(R.id.phoneEdit)).setText(phone);
        ((EditText) page.findViewById(R.id.passwordEdit)).setText(password);
        page.findViewById(R.id.agreementImage).setSelected(true);
        page.findViewById(R.id.loginBttn).performClick();
        until(() -> app.getUserData() != null);
        return app.getUserData();
    }

    /** The seeded user of stubs/server/seed.json. */
    public static UserData login() {
        return login("13800000001", "123456");
    }
}
