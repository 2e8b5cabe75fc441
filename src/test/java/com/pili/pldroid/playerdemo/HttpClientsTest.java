package com.pili.pldroid.playerdemo;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest extends AppTest {
    /**
     * In these tests NOTICE answers with "success":1 and MISSING answers 404.
     */
    static final String API = "http://127.0.0.1:18080", NOTICE = API + "/api/device/notice/syn", MISSING = API + "/nothing";

    /** Records every callback of the four clients, in order. */
    static class Rec implements com.selmenia.library.http.IHttpHelperCallback, com.xl.xlota.utils.http.IHttpHelperCallback,
            com.selmenia.library.http.android.IMMHttpCallback, com.xl.xlota.utils.http.and.IMMHttpCallback {
        /**
         * Copy-on-write because MMHttpClient callbacks are added on other threads while the test
         * thread reads the size and compares the list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onSuccess(String url, String body) {
            // A text body counts as success only if it holds the literal "success":1, so the held
            // server's body {} records success:false.
            events.add("success:" + body.contains("\"success\":1"));
        }

        public void onSuccess(String url, JSONObject body) {
            // optInt gives 0 for a missing key, so a JSON body of {} also records success:false.
            events.add("success:" + (body.optInt("success") == 1));
        }

        public void onFailure(String url, int code, Exception e) {
            // The code is the HTTP status, such as 404, or -1 when no connection could be made.
            events.add("failure:" + code);
        }

        public void onStart(String url) {
            events.add("start");
        }

        public void onFinish(String url) {
            events.add("finish");
        }

        public void onCancel(String url) {
            events.add("cancel");
        }

        public void onTimeout(String url) {
            events.add("timeout");
        }
    }

    /**
     * Binds an ephemeral loopback port, reads it, and closes the socket when the try block ends,
     * so the returned URL names a port with no listener and connections to it are refused.
     */
    static String refused() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/x";
        }
    }

    /**
     * Waits up to 10000 ms for at least as many events as expected, then compares the whole list,
     * so an extra, missing or reordered event fails.
     */
    void expect(Rec rec, String... events) throws Exception {
        waitFor(() -> rec.events.size() >= events.length, 10000);
        assertEquals(Arrays.asList(events), rec.events);
    }

    /** Both HttpHelpers: 200 is success with the body, another status and a refused connection are failures. */
    @Test
    public void httpHelpersReportSuccessStatusAndFailure() throws Exception {
        Rec rec = new Rec();
        // Computed before any request so the port is already closed when the clients connect.
        String dead = refused();
        // This HttpHelper's post takes the body as a String, while the other package's post takes
        // a JSONObject.
        com.selmenia.library.http.HttpHelper.post(NOTICE, "{\"lan\":\"cn\"}", rec);
        com.selmenia.library.http.HttpHelper.get(MISSING, null, rec);
        com.selmenia.library.http.HttpHelper.post(dead, null, rec);
        com.xl.xlota.utils.http.HttpHelper.post(NOTICE, new JSONObject().put("lan", "en"), rec);
        com.xl.xlota.utils.http.HttpHelper.post(MISSING, null, rec);
        com.xl.xlota.utils.http.HttpHelper.get(dead, null, rec);
        // No wait comes before this assertion, so both HttpHelpers must deliver their callback
        // before returning, and the list follows call order.
        assertEquals(Arrays.asList("success:true", "failure:404", "failure:-1", "success:true", "failure:404", "failure:-1"), rec.events);
    }

    /** Both MMHttpClients: a POST reports start, finish and then success or the server's status; a GET answers in place. */
    @Test
    public void mmHttpClientsReportSuccessAndStatus() throws Exception {
        Rec ok = new Rec(), missing = new Rec(), get = new Rec();
        com.selmenia.library.http.android.MMHttpClient.post(RuntimeEnvironment.getApplication(), NOTICE, new JSONObject(), ok);
        expect(ok, "start", "finish", "success:true");
        // A null context is accepted here, and the 404 still arrives after start and finish.
        com.selmenia.library.http.android.MMHttpClient.post(null, MISSING, new JSONObject(), missing);
        expect(missing, "start", "finish", "failure:404");
        com.selmenia.library.http.android.MMHttpClient.get(null, NOTICE, null, get);
        com.selmenia.library.http.android.MMHttpClient.get(null, MISSING, null, get);
        // Asserted without waiting: get delivers its callbacks before returning, and it reports
        // neither start nor finish.
        assertEquals(Arrays.asList("success:true", "failure:404"), get.events);

        Rec ok2 = new Rec(), missing2 = new Rec(), get2 = new Rec();
        com.xl.xlota.utils.http.and.MMHttpClient.post(RuntimeEnvironment.getApplication(), NOTICE, new JSONObject(), ok2);
        expect(ok2, "start", "finish", "success:true");
        com.xl.xlota.utils.http.and.MMHttpClient.post(null, MISSING, new JSONObject(), missing2);
        expect(missing2, "start", "finish", "failure:404");
        com.xl.xlota.utils.http.and.MMHttpClient.get(null, NOTICE, null, get2);
        com.xl.xlota.utils.http.and.MMHttpClient.get(null, MISSING, null, get2);
        assertEquals(Arrays.asList("success:true", "failure:404"), get2.events);
    }

    /** Both MMHttpClients: a refused connection is a failure with -1. */
    @Test
    public void mmHttpClientsReportRefusedConnection() throws Exception {
        Rec rec = new Rec(), rec2 = new Rec();
        String dead = refused();
        com.selmenia.library.http.android.MMHttpClient.post(null, dead, new JSONObject(), rec);
        // On a refused connection this client reports the failure before finish.
        expect(rec, "failure:-1", "finish");
        com.xl.xlota.utils.http.and.MMHttpClient.post(null, dead, new JSONObject(), rec2);
        // This client reports finish before the failure, the reverse of the order checked above.
        expect(rec2, "finish", "failure:-1");
    }

    /**
     * Both MMHttpClients: cancelling a POST that waits for its answer ends it without success. One
     * without a context is cancelled by its URL, and a POST to another URL leaves it waiting.
     */
    @Test
    public void mmHttpClientsCancelWaitingPosts() throws Exception {
        // Holds every request in the handler until countDown, so posts to this server stay pending
        // while they are cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange blocks on the latch, then answers 200 with the two-byte body {}, so its
        // declared length matches.
        server.createContext("/", ex -> {
            try {
                answer.await();
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write("{}".getBytes());
            } catch (InterruptedException ignored) {
            }
            ex.close();
        });
        // A cached pool gives each blocked exchange its own thread; the default executor runs
        // handlers on the single server thread, so one waiting request would hold up all the
        // others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow";
        try {
            Rec rec = new Rec(), rec2 = new Rec();
            com.selmenia.library.http.android.MMHttpClient.post(RuntimeEnvironment.getApplication(), url, new JSONObject(), rec);
            expect(rec, "start");
            // Cancelling this client's pending post records start, cancel and finish.
            com.selmenia.library.http.android.MMHttpClient.cancelAll();
            expect(rec, "start", "cancel", "finish");
            com.xl.xlota.utils.http.and.MMHttpClient.post(RuntimeEnvironment.getApplication(), url, new JSONObject(), rec2);
            expect(rec2, "start");
            // Cancelling by URL in the other client records no cancel event, only finish and a
            // failure with -1.
            com.xl.xlota.utils.http.and.MMHttpClient.cancelByUrl(url);
            expect(rec2, "start", "finish", "failure:-1");

            Rec rec3 = new Rec(), waiting = new Rec(), other = new Rec();
            com.xl.xlota.utils.http.and.MMHttpClient.post(null, url, new JSONObject(), rec3);
            expect(rec3, "start");
            com.xl.xlota.utils.http.and.MMHttpClient.cancelByUrl(url);
            expect(rec3, "start", "finish", "failure:-1");
            // Left pending to show that a post to another URL neither cancels nor completes it.
            com.selmenia.library.http.android.MMHttpClient.post(null, url, new JSONObject(), waiting);
            expect(waiting, "start");
            com.selmenia.library.http.android.MMHttpClient.post(null, NOTICE, new JSONObject(), other);
            expect(other, "start", "finish", "success:true");
            // Releasing the latch lets the held request answer {}, which records success:false.
            answer.countDown();
            expect(waiting, "start", "finish", "success:false");
        } finally {
            // Counted down again in finally so blocked handler threads return even when an
            // assertion fails; a count already at zero stays at zero.
            answer.countDown();
            server.stop(0);
        }
    }
}
