/*
 * Tests the more apps menu action, which fetches a JSON feed over HTTPS and lists the apps it
 * names in a dialog. setUp starts a local mock server on the port given in apps_uri, with a
 * certificate made for localhost, and swaps the JVM-wide default socket factory for one that
 * trusts only that certificate; tearDown stops the server and restores the saved factory. moreApps
 * triggers the action and waits for a dialog or a toast, because the fetch runs off the main
 * thread.
 */
package com.zenlerel.appmanager;

import static com.zenlerel.appmanager.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The feed is served over HTTPS on this machine, at apps_uri, with a certificate the test trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Saved before setUp replaces it, so tearDown can restore the JVM-wide default for later
     * tests.
     */
    private final SSLSocketFactory systemSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void setUp() throws IOException {
        Device.start();
        // The certificate names localhost, so hostname checks pass for the feed's host.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // false serves TLS directly instead of through a proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        Uri feed = Uri.parse(Device.context().getString(R.string.apps_uri));
        // The port is taken from apps_uri, so the app's real feed address reaches this server.
        server.start(feed.getPort());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        HttpsURLConnection.setDefaultSSLSocketFactory(systemSocketFactory);
    }

    private static String moreApps(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_more_apps));
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getTextOfLatestToast() != null);
        // Null when a dialog appeared instead of a toast.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheFeedsAppsForThisAppAndOpensTheChosenOne() throws Exception {
        // The stub is read from a path relative to the working directory.
        server.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(Paths.get("stubs/more_apps.json")))));
        MainActivity main = start();
        moreApps(main);
        assertEquals("/more_apps.json", server.takeRequest().getPath());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The dialog lists each entry by its app name, in feed order.
        assertEquals("Photo Frame", list.getAdapter().getItem(0));
        assertEquals("Unit Converter", list.getAdapter().getItem(1));

        shadowOf(dialog).clickOnItem(1);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Choosing an item opens its store page, built from that entry's package name.
        assertEquals(Uri.parse("market://details?id=com.example.unitconverter"), view.getData());
    }

    @Test
    public void errorsShowTheirMessage() {
        MainActivity main = start();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app shows no_internet and never contacts the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(main.getString(R.string.no_internet), moreApps(main));
        assertEquals(0, server.getRequestCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The toast shows the status line's reason phrase, "Feed Down", not the code.
        server.enqueue(new MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Feed Down"));
        // Cleared so the wait below does not stop at the previous toast.
        ShadowToast.reset();
        assertEquals("Feed Down", moreApps(main));

        // "entries" is an object here instead of an array, so parsing fails and the toast carries
        // the parser's message.
        server.enqueue(new MockResponse().setBody("{\"entries\": {\"appName\": \"Photo Frame\"}}"));
        ShadowToast.reset();
        assertTrue(moreApps(main).contains("JSONArray"));
    }
}
