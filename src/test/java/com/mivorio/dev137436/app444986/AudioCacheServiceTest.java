/*
 * Drives AudioCacheService through Robolectric against a local HTTP server, covering downloading,
 * answering from cache, refusing an HTML body, deleting a cached file, and saving and reloading
 * its item map. The service never runs its helper services by itself; runNextStartedService picks
 * up the next started intent and runs FileDownloader, AudioCacheSaver or AudioCacheLoader by hand.
 * awaitBroadcast then waits for the resulting broadcast. Both helpers clear the recorded
 * broadcasts, so each wait sees only what was sent after the last step.
 */
package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Every action and extra name the service uses is this package prefix plus a short suffix,
     * such as "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev137436.app444986.";
    /**
     * Served for every path not starting with /page, and compared byte for byte with the stored
     * file.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A path such as "/page.mp3" still ends in .mp3 but is answered as HTML, which lets
            // the test trigger the content-type refusal.
            final boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            final byte[] body = page ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length sends a fixed Content-Length instead of a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileThenSaysAlreadyInCacheAndRefusesHtml() throws Exception
    {
        final String uri = url("/song.mp3");
        final ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, download(uri)).create();
        final AudioCacheService service = controller.get();
        final List<CacheItem.Status> statuses = new ArrayList<CacheItem.Status>();
        service.setListener((path, status) -> statuses.add(status));
        // The download intent only queues the work; the service starts FileDownloader, which must
        // be run by hand on the next line.
        controller.startCommand(0, 1);
        runNextStartedService(FileDownloader.class);

        final Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        final File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(new File(service.getCacheFolder()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The listener must see exactly these three statuses, in this order, for one download.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING,
                CacheItem.Status.DOWNLOADED), statuses);
        assertTrue(service.getItem(uri).downloaded);

        // A second request for the same URI is answered from the cache: a broadcast with the
        // stored path, and no service started.
        controller.withIntent(download(uri)).startCommand(0, 2);
        assertEquals(file.getPath(), awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        final String page = url("/page.mp3");
        // "/page.mp3" gets a text/html body, so the download must end in ERROR, with the content
        // type in the message and no file left behind.
        controller.withIntent(download(page)).startCommand(0, 3);
        runNextStartedService(FileDownloader.class);
        final Intent error = awaitBroadcast("AudioCache.broadcast.ERROR");
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        final String uri = url("/song.mp3");
        final ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class, download(uri)).create().startCommand(0, 1);
        runNextStartedService(FileDownloader.class);
        final File file = new File(awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // The delete intent names the item by the same FROM_URI extra as the download.
        final Intent delete = new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class);
        delete.putExtra(P + "extra.FROM_URI", uri);
        controller.withIntent(delete).startCommand(0, 2);

        assertEquals(file.getPath(), awaitBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(controller.get().isCached(uri));
        // Deleting resets the item to READY rather than removing it.
        assertEquals(CacheItem.Status.READY, controller.get().getStatus(uri));
    }

    @Test
    public void requestSaveSavesTheMapAndLoadsItBack()
    {
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // With no map file chosen before, the first request only starts the loader; no saver runs.
        service.requestSave("a.dat");
        runNextStartedService(AudioCacheLoader.class);
        assertEquals("a.dat", awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));

        service.setStatus("http://x/1.mp3", CacheItem.Status.DOWNLOADED);
        service.setFilePath("http://x/1.mp3", "/cache/1.mp3");
        service.setDownloaded("http://x/1.mp3", true);
        service.setStatus("http://x/2.mp3", CacheItem.Status.ERROR);

        // Switching files saves a.dat, then loads b.dat, which does not exist yet
        service.requestSave("b.dat");
        runNextStartedService(AudioCacheSaver.class);
        runNextStartedService(AudioCacheLoader.class);
        assertEquals("b.dat", awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // The entry set while a.dat was current must not appear in the fresh map loaded from
        // b.dat.
        assertFalse(service.hasItem("http://x/1.mp3"));

        // Switching back saves b.dat, then reloads a.dat, so the entries set earlier must come
        // back.
        service.requestSave("a.dat");
        runNextStartedService(AudioCacheSaver.class);
        runNextStartedService(AudioCacheLoader.class);
        assertEquals("a.dat", awaitBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached("http://x/1.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus("http://x/1.mp3"));
        assertEquals("/cache/1.mp3", service.getFilePath("http://x/1.mp3"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus("http://x/2.mp3"));
        // An ERROR entry is restored with its status but does not count as cached.
        assertFalse(service.isCached("http://x/2.mp3"));
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds the explicit intent the service receives for a download of the given URI.
     */
    private Intent download(String uri)
    {
        final Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /** Runs the service the code started next, as the system would */
    private void runNextStartedService(Class<? extends android.app.Service> type)
    {
        // Idles the main looper first, so that a startService call the code has posted has
        // actually happened.
        ShadowLooper.idleMainLooper();
        final Intent started = shadowOf(app).getNextStartedService();
        // Fails at once if the code started a different service than the one expected.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The system hands the service a parcelled copy of the intent
        final Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading the intent back from the parcel sends its extras through marshalling, as on a
        // device.
        final Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Lets the copied extras find this app's classes when they are unparcelled.
        intent.setExtrasClassLoader(type.getClassLoader());
        parcel.recycle();
        // Dropped here, so a later awaitBroadcast matches only what the helper service sends.
        shadowOf(app).clearBroadcastIntents();
        if (type == FileDownloader.class) {
            // FileDownloader is run as an ordinary started service. The saver and loader are
            // IntentServices, whose handleIntent runs the work on the test thread.
            Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        } else if (type == AudioCacheSaver.class) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
        } else {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        }
    }

    /** Delivers the pending broadcasts until one with the given action has been sent */
    private Intent awaitBroadcast(String action)
    {
        // At most 500 rounds of about 20 ms each, roughly 10 seconds, so that work on background
        // threads can finish.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            // Iterates over a copy, because a match clears the recorded list.
            for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
                if ((P + action).equals(intent.getAction())) {
                    // Clearing on a match also drops any other broadcasts from the same round, so
                    // later waits never see an older broadcast.
                    shadowOf(app).clearBroadcastIntents();
                    return intent;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when no broadcast with the action arrived in any of the rounds.
        throw new AssertionError("no broadcast " + action);
    }
}
