/*
 * Robolectric tests of DownloadActivity's save paths. Add-on 1 is copied from the app's assets
 * after a rewarded-ad dialog. A subscriber's server add-on is fetched through MyDownloadService. A
 * failed fetch deletes the created document, and a missing network blocks saving. Before each
 * test, a content provider under the authority "documents" records deletions. An in-memory stream
 * receives whatever the app writes to the document URI. A local HTTP server on the add-on server's
 * port answers the service. Each test opens the screen, clicks Go, answers the document picker,
 * and for server add-ons runs the service by hand before checking bytes, toasts and state.
 */
package com.teltavel.modpixelmon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives every byte the app writes to documentUri, through registerOutputStream in the
     * setup.
     */
    private final ByteArrayOutputStream document = new ByteArrayOutputStream();
    /**
     * Its authority matches the provider registered in the setup, so deleting this document
     * reaches Documents.
     */
    private final Uri documentUri = Uri.parse("content://documents/document/1");
    private Documents documents;
    private HttpServer server;
    private final List<ActivityController<DownloadActivity>> screens = new ArrayList<>();

    /** The document provider's part: records what the app deletes. */
    public static class Documents extends ContentProvider {
        final List<Uri> deleted = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Document deletion arrives as a call with this method name and the document URI in
            // EXTRA_URI; any other call is ignored.
            if ("android:deleteDocument".equals(method)) deleted.add(extras.getParcelable(DocumentsContract.EXTRA_URI));
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining operations are not used here and answer with null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Serves only add-on 3's file from the add-on server stand-in, at the app's setting. */
    @Before
    public void serveAddOnThree() throws IOException {
        documents = Robolectric.setupContentProvider(Documents.class, "documents");
        // Opening an output stream on documentUri now yields the in-memory document.
        shadowOf(app.getContentResolver()).registerOutputStream(documentUri, document);
        // The port comes from the app's own server setting, so the service's URL reaches this
        // server; the setting must name an explicit port.
        int port = URI.create(app.getString(R.string.addon_server_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // Maps the request path onto a local file, for example /addon3.zip to
            // stubs/addon-server/addon3.zip.
            Path file = Paths.get("stubs/addon-server" + exchange.getRequestURI().getPath());
            // Only /addon3.zip is served; any other path, such as /addon4.zip, gets a 404.
            boolean served = exchange.getRequestURI().getPath().equals("/addon3.zip");
            byte[] body = served ? Files.readAllBytes(file) : new byte[0];
            // A length of -1 sends no body with the 404; a 200 declares the file's exact length.
            exchange.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Closes the screens too: LocalBroadcastManager outlives a test and would still reach them. */
    @After
    public void stopServerAndScreens() {
        server.stop(0);
        // Destroying each controller unregisters the screens' receivers.
        screens.forEach(screen -> screen.pause().stop().destroy());
    }

    private DownloadActivity open(int addOn) {
        ActivityController<DownloadActivity> screen = Robolectric.buildActivity(DownloadActivity.class,
                new Intent().putExtra("com.teltavel.modpixelmon.MOD_NUMBER", addOn)).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The user creates the document that the picker offers. */
    private void createDocument(DownloadActivity activity, String fileName) {
        // Consumes the picker request and checks its action, its zip type and the suggested file
        // name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        assertEquals(fileName, picker.getStringExtra(Intent.EXTRA_TITLE));
        // Answers as a picker would: RESULT_OK with documentUri as the created document.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(documentUri));
    }

    /** Does the host's part: starts the service that the app asked for and waits for its answer. */
    private void runDownloadService() throws InterruptedException {
        // Robolectric only records startService, so the test starts the service itself.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(MyDownloadService.ACTION_DOWNLOAD, request.getAction());
        MyDownloadService service = Robolectric.buildService(MyDownloadService.class, request).create().get();
        service.onStartCommand(request, 0, 1);
        // Polls for at most 100 × 50 ms = 5 s until the worker calls stopSelf; a timeout is caught
        // by the asserts that follow.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(50);
        // The local broadcast is delivered through the main looper, so draining it lets the
        // activity react.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nonSubscriberWatchesTheAdAndSavesAddOnOne() throws IOException {
        DownloadActivity activity = open(1);
        activity.findViewById(R.id.go).performClick();
        // A non-subscriber gets a dialog before the save; accepting it and draining the looper
        // leads to the picker.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        createDocument(activity, "addon1.zip");

        // Add-on 1 is copied byte for byte from the bundled asset.
        try (InputStream asset = app.getAssets().open("addon1.zip")) {
            assertArrayEquals(asset.readAllBytes(), document.toByteArray());
        }
        assertEquals(app.getString(R.string.toast_downloaded_text), ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification text names the saved file.
        assertEquals(app.getString(R.string.notif_body, "addon1.zip"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After a save, Go leads to the rating screen.
        activity.findViewById(R.id.go).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateAppActivity.class.getName(), next.getComponent().getClassName());
        RateAppActivity rate = Robolectric.buildActivity(RateAppActivity.class, next).setup().get();
        rate.findViewById(R.id.rate).performClick();
        // No resolver check is on here, so the market intent starts and its data is the market
        // URL.
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(rate).getNextStartedActivity().getData());
    }

    @Test
    public void subscriberFetchesAddOnThreeFromTheServer() throws Exception {
        SubscriptionState.INSTANCE.editSubscriptionState(app, true);
        DownloadActivity activity = open(3);
        activity.findViewById(R.id.go).performClick();
        // A subscriber gets no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        createDocument(activity, "addon3.zip");
        runDownloadService();

        // The document holds exactly the bytes the server sent.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/addon-server/addon3.zip")), document.toByteArray());
        assertTrue(activity.isDownloaded());
        assertEquals(app.getString(R.string.toast_downloaded_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addOnTheServerLacksDeletesTheCreatedDocument() throws Exception {
        SubscriptionState.INSTANCE.editSubscriptionState(app, true);
        // The server answers 404 for add-on 4, so the service broadcasts an error.
        DownloadActivity activity = open(4);
        activity.findViewById(R.id.go).performClick();
        createDocument(activity, "addon4.zip");
        runDownloadService();

        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // The created document is deleted exactly once.
        assertEquals(List.of(documentUri), documents.deleted);
        assertFalse(activity.isDownloaded());
    }

    @Test
    public void withoutNetworkNothingIsSavedAndTheRewardedAdIsAskedForAgain() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved so the network can be restored for the second screen.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        DownloadActivity fetched = open(5);
        fetched.findViewById(R.id.go).performClick();
        // A server add-on with no network shows the internet error and opens no picker.
        assertEquals(app.getString(R.string.toast_internet_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fetched).getNextStartedActivityForResult());

        // Add-on 1 needs no network, but its rewarded ad failed for want of one: a new ad is asked for.
        DownloadActivity bundled = open(1);
        ShadowToast.reset();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        bundled.findViewById(R.id.go).performClick();
        // The network is back, yet the ad requested when this screen was created had already
        // failed, so Go shows the internet error and no dialog.
        assertEquals(app.getString(R.string.toast_internet_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Draining the looper lets the new ad request finish, so the next Go shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        bundled.findViewById(R.id.go).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
