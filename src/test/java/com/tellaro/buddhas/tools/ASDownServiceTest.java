/*
 * Runs two book downloads end to end against an HTTP server on the loopback address. The shared
 * download singletons are reset before each test, and the task limit is put back after it. The
 * test drives each start intent the manager requests into one Robolectric service. It then polls
 * until both items report state 4 and both books are on the local shelf.
 */
package com.tellaro.buddhas.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Book downloads as the pages start them: ASDownManager.down, run by ASDownService from a server on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ASDownServiceTest {

    /**
     * Every request gets this same UTF-8 body, so each downloaded file can be compared byte for
     * byte with it.
     */
    private static final byte[] BODY = "第一章 缘起\n如是我闻。\n".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // These static singletons, and the helper's static database, would otherwise keep objects
        // bound to an earlier test's application; nulling them by reflection makes the next
        // getInstance build fresh ones.
        for (Class<?> c : new Class<?>[]{ASDBHelper.class, ASDownManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field database = ASDataDownSQLiteHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(null, null);

        // Port 0 lets the system pick a free port, which book reads back through getAddress for
        // its URLs; any path is answered with 200 and the exact body length.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream os = exchange.getResponseBody();
                os.write(BODY);
                os.close();
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The download config is shared across tests, so the limit of 1 set by the test is
        // replaced with 2 here.
        ASDownConfig.getConfig().setMax_download_tasks(2);
    }

    private ASDownBean book(String id) {
        ASDownBean bean = new ASDownBean();
        bean.file_id = id;
        bean.file_type = 2;
        bean.file_name = "经" + id;
        bean.extname = "txt";
        bean.file_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + ".txt";
        bean.downloadState = -1;
        return bean;
    }

    @Test
    public void booksDownloadOneAtATimeIntoTheLocalShelf() throws Exception {
        ASDownConfig.getConfig().setMax_download_tasks(1);
        final Map<String, Integer> states = new HashMap<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ASDownBean bean = (ASDownBean) intent.getSerializableExtra("ITEM_BEAN");
                states.put(bean.file_id, bean.downloadState);
            }
        }, new IntentFilter("ASDOWN_ITEM_UPDATE"));

        ASDownManager manager = ASDownManager.getInstance(app, "books");
        ASDownBean first = book("1");
        ASDownBean second = book("2");
        manager.down(first);
        manager.down(second);

        ServiceController<ASDownService> controller = null;
        Intent started;
        // Robolectric only records startService calls. Each recorded intent is replayed into one
        // service instance, created on the first intent, so both requests reach the same service.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (controller == null) {
                controller = Robolectric.buildService(ASDownService.class, started).create();
            }
            controller.withIntent(started).startCommand(0, 1);
        }
        // Only one runs; the second waits its turn.
        assertEquals(ASDownState.STATE_WAITING, ASDataUtil.getDownLoadById(app, second).downloadState);

        // Waits up to 1500 rounds of 10 ms, about 15 seconds. Idling the main looper each round
        // delivers the broadcasts posted so far, and the map keeps only each file's latest state.
        for (int i = 0; i < 1500 && !(Integer.valueOf(4).equals(states.get("1")) && Integer.valueOf(4).equals(states.get("2"))); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Integer.valueOf(4), states.get("1"));
        assertEquals(Integer.valueOf(4), states.get("2"));

        // Up to 500 more rounds of 10 ms, about 5 seconds, for both books to reach the local
        // shelf.
        for (int i = 0; i < 500 && ASDBHelper.getInstance().getAllBookLocal().size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ASDownBean> shelf = ASDBHelper.getInstance().getAllBookLocal();
        assertEquals(2, shelf.size());
        assertArrayEquals(BODY, Files.readAllBytes(Paths.get(shelf.get(0).local_path)));
        // Done downloads leave neither a progress record nor a pending entry.
        assertNull(ASDataUtil.getDownLoadById(app, first));
        assertEquals(0, ASDBHelper.getInstance().getAllLoaderBook().size());
    }
}
