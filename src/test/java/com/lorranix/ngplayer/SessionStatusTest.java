/*
 * Drives registration and authentication against provider servers, whose address is read from the
 * ngplayer.admin.url system property, and checks the dialogs, the stored session and the exits
 * that each answer leads to. AuthClient keeps its API clients in static fields, as the registrar
 * case relies on, so restart clears those statics before setting the property and launching.
 * Addresses are picked to fail in set ways: files/ under the base URL gives HTTP errors such as
 * 404, and closedPort gives a refused connection. Dialogs are counted from Robolectric's record of
 * every dialog shown during the test, across all restarts.
 */
package com.lorranix.ngplayer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.rest.AuthClient;
import com.lorranix.ngplayer.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Locale;

import server.ProviderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The provider's answers to registration and authentication, and their failures. */
public class SessionStatusTest extends AppTestBase {

    @Test
    public void clientErrorRegistersAgainThreeTimesThenShowsTheGeneralError() throws IOException {
        // Registration goes to a second provider, so the first never knows the serial: auth answers 2.
        ProviderServer registrar = new ProviderServer();
        // getRegisterApi runs while the property names the registrar, which fixes the registration
        // client there. The property is then pointed back at the main server for everything else.
        System.setProperty("ngplayer.admin.url", registrar.start());
        AuthClient.getRegisterApi();
        System.setProperty("ngplayer.admin.url", server.getBaseUrl());
        try {
            launch();
            // This general error with code -1 appears only after registration has been retried,
            // and the dialog count below checks how many times that happened.
            waitForDialog("Unknown error -1");
        } finally {
            registrar.stop();
        }
        // Each registration shows the initializing dialog: the first and three more.
        assertEquals(4, shown(text(R.string.dialog_initialization_message)));
    }

    @Test
    public void bannedDeviceLosesItsSessionAndOkClosesTheApp() {
        launchActivated();
        String serial = AppPrefs.getInstance().getUsername();
        // The device is banned after it is already active, so the next start's authentication
        // answers with the ban while a session is stored.
        server.ban(serial);
        restart(server.getBaseUrl());
        waitForDialog(text(R.string.error_device_is_banned));
        // The content gives the settings serial label, then the serial in AppUtils.formatSerial's
        // form.
        assertEquals(text(R.string.settings_serial_number) + ": " + AppUtils.formatSerial(serial), content());
        assertFalse(AppPrefs.getInstance().isSessionActive());
        assertExits(() -> dialog().getActionButton(DialogAction.POSITIVE).performClick());
    }

    @Test
    public void updateWarningLetsTheSessionGoOnAndSkipIsRemembered() {
        String serial = launchNotActivated();
        // The first number is the version the app must reach and the second the newest one. 0 is
        // met and 9999 is not, so the update is offered but not forced.
        server.setVersions(0, 9999);
        activateAndRetry(serial);
        assertEquals(text(R.string.dialog_update_app_not_critical_title), content());
        // The negative button skips the update, stores that choice and lets the session go on.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(AppPrefs.getInstance().isSkipUpdate());

        restart(server.getBaseUrl());
        waitUntil("the channel after the second start", () -> playing() != null);
        // Across both starts the outdated warning was shown once, so the remembered skip
        // suppresses it on the second start.
        assertEquals(1, shown(text(R.string.error_app_outdated)));
    }

    @Test
    public void criticalUpdateOffersOnlyTheStoreAndExit() {
        String serial = launchNotActivated();
        // The device is activated while the first-run dialog is still open, so pressing its
        // positive button retries and runs into the critical version.
        server.activate(serial);
        server.setVersions(9999, 9999);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitForDialog(text(R.string.error_app_outdated));
        assertEquals(text(R.string.dialog_update_app_critical_title), content());
        // After the exit, the store is the next started activity, opened with a market: URI.
        assertExits(() -> dialog().getActionButton(DialogAction.POSITIVE).performClick());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void unsupportedModelIsRefusedAtRegistration() {
        // The refusal comes at registration, so no username is ever stored.
        server.unsupportModel(Build.MODEL);
        launch();
        waitForDialog(text(R.string.error_device_is_not_supported));
        assertNull(AppPrefs.getInstance().getUsername());
    }

    @Test
    public void unknownCodeShowsItsNumberAndNoCodeShowsMinusTwo() {
        launchNotActivated();
        // showApiError is called directly on the activity: an unlisted code shows as "Error 7" and
        // a null code as "Error -2".
        controller.get().showApiError(7);
        waitForDialog("Error 7");
        controller.get().showApiError(null);
        waitForDialog("Error -2");
    }

    @Test
    public void registrationFailuresShowTheirCode() throws IOException {
        // A registration request to files/ answers 404, and one to a closed port fails with -5.
        restart(server.getBaseUrl() + "files/");
        waitForDialog("Error 404");
        restart(closedPort());
        waitForDialog("Error -5");

        Locale locale = Locale.getDefault();
        // With Locale.ROOT as the default, registration fails with -4. The old default is restored
        // in finally so later code sees it again.
        Locale.setDefault(Locale.ROOT);
        try {
            restart(server.getBaseUrl());
            waitForDialog("Error -4");
        } finally {
            Locale.setDefault(locale);
        }

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same refused connection is reported as a connectivity
        // problem instead of a code.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restart(closedPort());
        waitForDialog(text(R.string.error_check_internet_connection));
    }

    @Test
    public void storedSessionIsTrustedOnNon403AndNetworkFailures() throws IOException {
        launchActivated();
        // With a session stored, both a 404 and a refused connection at authentication still let a
        // channel play.
        for (String admin : new String[]{server.getBaseUrl() + "files/", closedPort()}) {
            restart(admin);
            waitUntil("the channel with the provider at " + admin, () -> playing() != null);
        }
    }

    @Test
    public void aPlaylist403WithACodeReachesTheStatusHandling() throws IOException {
        launchActivated();
        server.ban(AppPrefs.getInstance().getUsername());
        // The stored session is trusted while auth can't be reached; the playlist service refuses.
        restart(closedPort());
        waitForDialog(text(R.string.error_device_is_banned));
        assertFalse(AppPrefs.getInstance().isSessionActive());
    }

    @Test
    public void authFailuresWithoutStoredSessionShowMinusSix() throws IOException {
        launchNotActivated();
        String[] admins = {server.getBaseUrl() + "files/", closedPort()};
        // The count must grow by one per start, to 1 and then 2, because shown counts the dialogs
        // of every start in this test.
        for (int i = 0; i < admins.length; i++) {
            restart(admins[i]);
            int expected = i + 1;
            // The expected count is copied to a local that is not reassigned, so the lambda can
            // capture it.
            waitUntil("Error -6 with the provider at " + admins[i], () -> shown("Error -6") == expected);
        }
    }

    /** Starts MainActivity anew, its provider's address read again from the setting. */
    private void restart(String adminUrl) {
        // controller is still null when this is the first launch in a test, as in
        // registrationFailuresShowTheirCode.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        clearStatics(AuthClient.class);
        System.setProperty("ngplayer.admin.url", adminUrl);
        launch();
    }

    private static String closedPort() throws IOException {
        // Port 0 lets the system pick a free port, and closing the socket at once leaves no
        // listener on it, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String content() {
        return dialog().getContentView().getText().toString();
    }

    /** How many of the dialogs shown so far carry that text as their title or content. */
    private static long shown(String text) {
        // Every shown dialog is cast to MaterialDialog, and either view may be null, which the
        // checks guard. Because && binds before ||, the result is a title match or a content
        // match.
        return ShadowDialog.getShownDialogs().stream().map(MaterialDialog.class::cast)
                .filter(shown -> shown.getTitleView() != null && text.equals(shown.getTitleView().getText().toString())
                        || shown.getContentView() != null && text.equals(shown.getContentView().getText().toString()))
                .count();
    }
}
