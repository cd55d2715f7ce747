/*
 * Runs Theme under Robolectric as a scripted phone. installAgent and storage set up the agent
 * package, its provider and the free sizes, kept as 4096-byte block counts, with a negative
 * external size leaving the external state untouched; start reads the agent, internal, external
 * and tap system properties, launches Theme, and after each tap prints the showing dialog's
 * visible texts, new toasts and started intents, running AgentInstaller on an install intent.
 * ThemeTest reuses installAgent, storage, await and runInstaller.
 */
package com.zentavo.themecontents.theme_10000151;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the phone, standing in for the device. It installs the agent stand-ins, launches
 * Theme through Robolectric and prints what the screen shows, then taps as told:
 * mvn -q test -Dtest=Phone [-Dagent=20|none] [-Dinternal=100] [-Dexternal=100|none] [-Dtap=OK,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final String AGENT = "com.skt.sptagentgl";

    /** Installs the agent package with this versionCode and registers its provider. */
    static void installAgent(int versionCode) {
        PackageInfo agent = new PackageInfo();
        agent.packageName = AGENT;
        agent.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(agent);
        Robolectric.setupContentProvider(AgentProvider.class, AGENT + ".ThemeProvider");
    }

    /** Free bytes inside and on a mounted external storage; external -1 for none mounted. */
    static void storage(long internal, long external) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 0, 0, (int) (internal / 4096));
        if (external >= 0) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 0, 0, (int) (external / 4096));
        }
    }

    /** Runs what a tap posted, waits for ThemeDownloadThread within a bound, and runs what it posted. */
    static void await() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof Theme.ThemeDownloadThread) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the agent's installer on Theme's intent and hands its answer back to Theme, as Android does. */
    static int runInstaller(Theme theme, Intent intent) {
        Activity installer = Robolectric.buildActivity(AgentInstaller.class, new Intent(intent)).setup().get();
        int answer = shadowOf(installer).getResultCode();
        shadowOf(theme).receiveResult(intent, answer, shadowOf(installer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private int toastsShown = 0;

    @Test
    public void start() throws Exception {
        String agent = System.getProperty("agent", "20");
        if (!agent.equals("none")) {
            installAgent(Integer.parseInt(agent));
        }
        shadowOf(app).grantPermissions(Manifest.permission.THEME);
        String external = System.getProperty("external", "100");
        storage(Long.parseLong(System.getProperty("internal", "100")) << 20,
                external.equals("none") ? -1 : Long.parseLong(external) << 20);
        Theme theme = Robolectric.buildActivity(Theme.class).setup().get();
        report(theme);
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (!tap.isEmpty()) {
                System.out.println("tap " + tap);
                tap(tap);
                await();
                report(theme);
            }
        }
        System.out.println("finished: " + theme.isFinishing());
    }

    private void tap(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("  no dialog to tap");
        } else if (label.equals("back") || label.equals("menu")) {
            int code = label.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            View view = find(dialog.getWindow().getDecorView(), label);
            if (view == null || !view.isEnabled()) {
                System.out.println("  nothing enabled to tap: " + label);
            } else {
                view.performClick();
            }
        }
    }

    private View find(View view, String label) {
        if (view instanceof TextView && view.isShown() && view.isClickable()
                && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void report(Theme theme) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        printToasts();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            StringBuilder line = new StringBuilder("started: " + intent.getAction() + " " + intent.getDataString());
            Bundle extras = intent.getExtras();
            for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                line.append(' ').append(key).append('=').append(value instanceof byte[] ? new String((byte[]) value) : value);
            }
            System.out.println(line);
            if ("com.skt.sptagentgl.ThemeInstaller.INSTALL".equals(intent.getAction())) {
                System.out.println("installer answers " + runInstaller(theme, intent));
                printToasts();
            }
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String line = ((TextView) view).getText().toString().replace('\n', ' ');
            if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + line;
            }
            System.out.println("  " + line + (view.isEnabled() ? "" : " [disabled]"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
