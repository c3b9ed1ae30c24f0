package cn.aigestudio.downloader.bizs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A download (gift animations, bookstore scripts) lands in the given file; an error response is reported with its status. */
@RunWith(RobolectricTestRunner.class)
public class DLManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSocket server;
    private final byte[] payload = new byte[20000];

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    String path = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))
                            .readLine().split(" ")[1];
                    OutputStream out = s.getOutputStream();
                    if (path.equals("/gift.svga")) {
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + payload.length + "\r\nConnection: close\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        out.write(payload);
                    } else {
                        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    }
                    out.flush();
                } catch (IOException | RuntimeException ignored) {
                    // server closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    @Test
    public void downloadLandsInFileWithFullProgress() throws Exception {
        Recorder r = download("/gift.svga");
        assertEquals(null, r.error);
        assertEquals(new File(tmp.getRoot(), "gift.svga"), r.file);
        assertArrayEquals(payload, Files.readAllBytes(r.file.toPath()));
        assertEquals(100, r.progress);
        assertFalse(new File(tmp.getRoot(), "gift.svga.tmp").exists());
    }

    @Test
    public void errorResponseIsReportedWithItsStatus() throws Exception {
        Recorder r = download("/missing.svga");
        assertEquals(Integer.valueOf(404), r.status);
        assertFalse(new File(tmp.getRoot(), "gift.svga").exists());
    }

    private Recorder download(String path) throws InterruptedException {
        Recorder r = new Recorder();
        String url = "http://127.0.0.1:" + server.getLocalPort() + path;
        DLManager.getInstance(RuntimeEnvironment.getApplication())
                .dlStart(url, tmp.getRoot().getAbsolutePath(), "gift.svga", r);
        long deadline = System.currentTimeMillis() + 10000;
        while (!r.done && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r;
    }

    private static class Recorder extends SimpleDListener {
        boolean done;
        File file;
        int progress;
        Integer status;
        String error;

        @Override
        public void onProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public void onFinish(File file) {
            this.file = file;
            done = true;
        }

        @Override
        public void onError(int status, String error) {
            this.status = status;
            this.error = error;
            done = true;
        }
    }
}
