/*
 * Checks Theme's flows under Robolectric from the user's side: each test sets up the agent
 * package, the permission and the free storage through Phone, launches Theme, then drives the
 * newest dialog by buttons or keys and asserts on its texts, enabled states, toasts, started
 * intents and whether Theme is finishing. Taps go through click, which lets Phone.await drain the
 * main looper and join download threads, so background work has finished before any assertion. The
 * install tests read the written theme back through the content resolver and feed installer
 * results to Theme with receiveResult or Phone.runInstaller.
 */
package com.zentavo.themecontents.theme_10000151;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * 1 MB, which the storage dialog shows as "1MB" and which the tests expect Theme to accept as
     * room enough on either storage.
     */
    private static final long ENOUGH = 1 << 20;
    /**
     * One 4096-byte block of free space, which the tests expect Theme to reject as too little.
     */
    private static final long TOO_SMALL = 4096;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs no agent, so Theme starts on the agent-missing dialog unless the test installed one
     * beforehand; setup() takes the activity through create, start and resume.
     */
    private Theme launch() {
        return Robolectric.buildActivity(Theme.class).setup().get();
    }

    /**
     * Theme shows several dialogs in turn and some tests launch more than one Theme, so every
     * helper acts on whichever dialog was shown last.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * After the click, Phone.await idles the main looper and joins any ThemeDownloadThread for up
     * to 10 seconds, so the work the button started is done before asserting.
     */
    private void click(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        Phone.await();
    }

    /**
     * Sends a full press, down then up, and idles the looper so that a dismissal or finish caused
     * by the key has run before asserting.
     */
    private void key(int code) {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches by text, so a toast counts only if its message equals the resource string exactly.
     */
    private boolean toasted(int id) {
        return ShadowToast.showedToast(app.getString(id));
    }

    /**
     * The missing-agent and update dialogs must both open the agent's market page in a new task;
     * other flags may be set too, so only the NEW_TASK bit is tested.
     */
    private void assertMarketPage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.skt.sptagentgl", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Closes the stream even when reading fails, using the try-with-resources form on an existing
     * variable.
     */
    private byte[] read(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    /** Launches Theme with a current agent and these free sizes: the storage dialog. */
    private Theme launch(long internal, long external) {
        // Version 20 counts as current: oldAgentSendsToTheUpdate shows that 19 leads to the update
        // dialog instead.
        Phone.installAgent(20);
        // A negative external size leaves external storage unmounted, for which Theme_Utils
        // reports -1.
        Phone.storage(internal, external);
        return launch();
    }

    /** Launches Theme with a current agent and room everywhere, and taps OK. */
    private Theme install(boolean granted) throws InterruptedException {
        // Without this grant the agent provider's permission check refuses the insert, which
        // refusedInsertIsToldAndFinishes relies on.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.THEME);
        }
        Theme theme = launch(ENOUGH, ENOUGH);
        // OK is tapped with no radio button picked, the case
        // installWithNoStoragePickedAsksForExternal checks.
        click(AlertDialog.BUTTON_POSITIVE);
        return theme;
    }

    @Test
    public void agentMissingSendsToTheMarket() throws Exception {
        Theme theme = launch();
        assertEquals(app.getString(R.string.zentavo_progress_message), shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertMarketPage(shadowOf(app).getNextStartedActivity());
        assertTrue(theme.isFinishing());

        // A second activity in the same test: the market intent was already taken off the queue
        // above, so the null below proves cancel starts nothing.
        Theme cancelled = launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void oldAgentSendsToTheUpdate() throws Exception {
        Phone.installAgent(19);
        Theme theme = launch();
        assertEquals(app.getString(R.string.zentavo_update_message), shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        assertMarketPage(shadowOf(app).getNextStartedActivity());
        assertTrue(theme.isFinishing());
    }

    @Test
    public void localMarketOpensTheStoreAppOrItsSite() throws Exception {
        Theme theme = launch();
        // With no store app installed, nothing resolves the store's launcher, and the expected
        // intent is the store's web site with exactly FLAG_ACTIVITY_NEW_TASK.
        theme.downloadZentaVo(3);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://m.tstore.co.kr", web.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, web.getFlags());

        ComponentName store = new ComponentName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the store activity with a MAIN/LAUNCHER filter lets the package manager
        // resolve it, so the same call now targets the app directly.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, launcher);
        theme.downloadZentaVo(3);
        Intent local = shadowOf(app).getNextStartedActivity();
        assertEquals("COLLAB_ACTION", local.getAction());
        assertEquals(store, local.getComponent());
        assertTrue((local.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((local.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // The product path travels as a byte array extra, not a String, so it is compared byte by
        // byte.
        assertArrayEquals("PRODUCT_VIEW/0000070500/1".getBytes(), local.getByteArrayExtra("com.skt.skaf.COL.URI"));
        assertEquals("A000Z00040", local.getStringExtra("com.skt.skaf.COL.REQUESTER"));
    }

    @Test
    public void storageDialogShowsBothStoragesAndTheirFreeSpace() {
        launch(ENOUGH, 5 << 20);
        assertEquals(app.getString(R.string.theme_storage_title), shadowOf(dialog()).getTitle());
        RadioButton internal = dialog().findViewById(R.id.theme_storage_internal);
        RadioButton external = dialog().findViewById(R.id.theme_storage_external);
        assertEquals(app.getString(R.string.theme_storage_internal), internal.getText().toString());
        assertEquals(app.getString(R.string.theme_storage_external), external.getText().toString());
        String free = app.getString(R.string.theme_storage_residual_memory) + "\n(";
        // ENOUGH is registered as 256 blocks of 4096 bytes, which Theme_Utils.formatSize turns
        // into 1048576 / 1024 = 1024 KB and then 1MB; 5 << 20 gives 5MB the same way.
        assertEquals(free + "1MB)", ((TextView) dialog().findViewById(R.id.theme_storage_internal_text)).getText().toString());
        assertEquals(free + "5MB)", ((TextView) dialog().findViewById(R.id.theme_storage_external_text)).getText().toString());
        // Neither storage is preselected when both have room, yet OK is already enabled.
        assertTrue(internal.isEnabled() && external.isEnabled() && !internal.isChecked() && !external.isChecked());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(0, shadowOf(app).getShownToasts().size());
    }

    @Test
    public void tooSmallInternalChecksExternal() {
        launch(TOO_SMALL, ENOUGH);
        assertFalse(dialog().findViewById(R.id.theme_storage_internal).isEnabled());
        // When only external has room, Theme both disables internal and checks external for the
        // user.
        assertTrue(((RadioButton) dialog().findViewById(R.id.theme_storage_external)).isChecked());
        assertTrue(toasted(R.string.toast_error_internal));
    }

    @Test
    public void tooSmallExternalIsDisabled() {
        launch(ENOUGH, TOO_SMALL);
        assertFalse(dialog().findViewById(R.id.theme_storage_external).isEnabled());
        assertTrue(dialog().findViewById(R.id.theme_storage_internal).isEnabled());
        assertTrue(toasted(R.string.toast_error_external));
    }

    @Test
    public void unmountedExternalIsDisabled() {
        launch(ENOUGH, -1);
        assertFalse(dialog().findViewById(R.id.theme_storage_external).isEnabled());
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(toasted(R.string.toast_error_external_memory));
    }

    @Test
    public void bothTooSmallDisablesOk() {
        launch(TOO_SMALL, TOO_SMALL);
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(toasted(R.string.toast_out_of_memory));
        // With both too small, a single out-of-memory toast replaces the two per-storage ones.
        assertFalse(toasted(R.string.toast_error_internal) || toasted(R.string.toast_error_external));
    }

    @Test
    public void storageDialogClosesOnCancelAndBackButNotMenu() throws Exception {
        Theme theme = launch(ENOUGH, ENOUGH);
        // The menu key must neither dismiss the dialog nor finish Theme, while back finishes it.
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(dialog().isShowing());
        assertFalse(theme.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(theme.isFinishing());

        Theme cancelled = launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void installWritesTheThemeAndStartsTheInstaller() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.THEME);
        Theme theme = launch(ENOUGH, ENOUGH);
        // Picking internal storage is sent as themestorage 1; with nothing picked the extra is 2.
        dialog().findViewById(R.id.theme_storage_internal).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.install_progress_message), shadowOf(dialog()).getMessage());

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.skt.sptagentgl.ThemeInstaller.INSTALL", intent.getAction());
        assertEquals("10000151", intent.getStringExtra("themeid"));
        assertEquals(app.getString(R.string.theme_name), intent.getStringExtra("themename"));
        assertEquals(1, intent.getIntExtra("market", 0));
        assertEquals("1.0", intent.getStringExtra("version"));
        assertEquals(1, intent.getIntExtra("themestorage", 0));
        Uri uri = Uri.parse(intent.getStringExtra("uri"));
        // The bytes behind the uri extra must equal the raw theme resource, so Theme has copied
        // R.raw.theme whole into the provider's entry before starting the installer.
        assertArrayEquals(read(app.getResources().openRawResource(R.raw.theme)),
                read(app.getContentResolver().openInputStream(uri)));

        // AgentInstaller answers RESULT_OK because it read more than zero bytes, and that answer
        // makes Theme show the package toast, close its dialog and finish.
        Phone.runInstaller(theme, intent);
        assertTrue(toasted(R.string.themepackage_progress_message));
        assertFalse(dialog().isShowing());
        assertTrue(theme.isFinishing());
    }

    @Test
    public void installWithNoStoragePickedAsksForExternal() throws Exception {
        install(true);
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("themestorage", 0));
    }

    @Test
    public void installerFailuresAreToldAndFinish() throws Exception {
        Theme unsupported = install(true);
        // Result code 1 is Activity.RESULT_FIRST_USER, answered with the unsupported-device toast;
        // 0 below is RESULT_CANCELED, answered with the failure toast built from the theme label,
        // the name in parentheses and the failure text.
        shadowOf(unsupported).receiveResult(shadowOf(app).getNextStartedActivity(), 1, null);
        assertTrue(toasted(R.string.toast_install_not_support_device));
        assertTrue(unsupported.isFinishing());

        Theme backedOut = install(true);
        shadowOf(backedOut).receiveResult(shadowOf(app).getNextStartedActivity(), 0, null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.theme) + "(" + app.getString(R.string.theme_name) + ")"
                + app.getString(R.string.toast_install_fail)));
        assertTrue(backedOut.isFinishing());
    }

    @Test
    public void refusedInsertIsToldAndFinishes() throws Exception {
        Theme theme = install(false);
        // The insert is refused, so no entry or uri exists and no installer intent may be started.
        assertTrue(toasted(R.string.toast_error_provider));
        assertFalse(dialog().isShowing());
        assertTrue(theme.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unopenableWriteIsToldAndFinishes() throws Exception {
        // The provider names its first entry in a test 1 inside this same "themes" directory, so a
        // directory already standing there makes createNewFile return false and the later open of
        // that entry throw, which Theme reports as an I/O error.
        new File(app.getDir("themes", 0), "1").mkdir();
        Theme theme = install(true);
        assertTrue(toasted(R.string.toast_error_io));
        assertFalse(dialog().isShowing());
        assertTrue(theme.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
