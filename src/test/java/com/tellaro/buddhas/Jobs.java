package com.tellaro.buddhas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import com.tellaro.buddhas.pages.LoginPage;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    /** The activity that the given one started last, or null. */
    public static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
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
