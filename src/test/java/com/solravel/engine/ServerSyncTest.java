/*
 * Runs ServerSync against a local HTTP server from GameServerStandIn and checks what each reply
 * leaves in the worker's fields and which listener hooks it calls, in order. The server serves
 * files from a temporary folder, so a test writes news.txt there before the worker asks for it.
 * Each test queues its requests, starts the worker as a daemon thread, then blocks on the shared
 * hooks queue until the expected names arrive. The proxy system properties send the worker's
 * plain-http requests to the local port whatever host a URL names.
 */
package com.solravel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravel.grumpygranny.GameWorld;
import com.solravel.stubs.GameServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ServerSync, the network worker, against the stand-in server, which the JVM's proxy setting puts
 * behind the hosts the code names: what each answer leaves in its fields and hooks, and a server that
 * cannot be reached. Each worker gets its requests before it starts, so that one pass serves them all.
 */
public class ServerSyncTest {
    /**
     * Created before the class runs and removed after it; its root is the server's folder.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static HttpServer server;
    /**
     * Shared by all the tests; a name left unread stays in the queue for the next test.
     */
    private static final BlockingQueue<String> hooks = new LinkedBlockingQueue<String>();

    /** The game as the worker's listener, its hooks recorded in the order they are called. */
    private static final GameWorld game = new GameWorld() {
        // Each hook records the request it answers: onLoadDone a ranks fetch, onStart a score
        // submit, onStop an upload and onReset the server time.
        @Override public void onLoadDone() { hooks.add("ranks"); }
        @Override public void onStart() { hooks.add("score"); }
        @Override public void onStop() { hooks.add("upload"); }
        @Override public void onReset() { hooks.add("time"); }
        @Override public void onNewsLoaded() { hooks.add("news"); }
    };

    @BeforeClass
    public static void startStandIn() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back through getAddress.
        server = GameServerStandIn.start(0, folder.getRoot().toPath());
        // http.proxyHost and http.proxyPort make the JDK's HTTP client send every plain-http
        // request to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopStandIn() {
        // Cleared so that later classes in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void start(ServerSync sync) {
        // A daemon thread, so a worker still waiting on a server does not keep the JVM alive.
        sync.setDaemon(true);
        sync.start();
    }

    private static void awaitHooks(String... names) throws InterruptedException {
        for (String name : names) {
            // poll returns null after 10 seconds, which fails the comparison; the names must also
            // arrive in the given order.
            assertEquals(name, hooks.poll(10, TimeUnit.SECONDS));
        }
    }

    private static void writeNews(String text) throws IOException {
        Files.write(folder.getRoot().toPath().resolve("news.txt"), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void scoreUploadTimeAndNewsLandInFieldsAndHooks() throws Exception {
        writeNews("TOP 10\nline two\nline three\nHEADER\nFOOTER\n");
        ServerSync sync = new ServerSync(game);
        // All four requests are queued before start, so one pass serves them in queue order, which
        // matches the hook order awaited below.
        sync.queueScoreSubmit(GameWorld.SCORE_URL, "granny", 4200);
        sync.queueUpload(GameWorld.UPLOAD_URL, new byte[2500]);
        sync.requestServerTime();
        sync.clearNews();
        start(sync);
        awaitHooks("score", "upload", "time", "news");
        // uploadResult equals the 2500 bytes sent.
        assertEquals(2500, sync.uploadResult);
        assertNotNull(sync.getServerTime());
        assertEquals("TOP 10", sync.getRankText());
        assertEquals("line three", sync.getNewsLine4());
        assertEquals("HEADER", sync.getNewsHeader());
        assertEquals("FOOTER", sync.getNewsFooter());
    }

    @Test
    public void ranksReplyFillsAtMostTenRows() throws Exception {
        // The reply holds the player name, the total number of players and the player's rank, then
        // a name line and a score line for each row.
        StringBuilder reply = new StringBuilder("kid\n12\n11\n");
        for (int row = 1; row <= 12; ++row) {
            reply.append("player").append(row).append('\n').append(1000 - row).append('\n');
        }
        byte[] text = reply.toString().getBytes(StandardCharsets.UTF_8);
        // This context exists only for this test. It reads the whole request body, then answers
        // with a reply of fixed length.
        server.createContext("/GG/TwelveRows.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
        });
        ServerSync sync = new ServerSync(game);
        sync.queueRanksFetch("http://www.gamestudio.example/GG/TwelveRows.php", "kid");
        start(sync);
        awaitHooks("ranks");
        // 12 rows are sent but only the first 10 are kept; row 10 scores 1000 - 10 = 990.
        assertEquals(12, sync.totalPlayers);
        assertEquals(11, sync.playerRank);
        assertEquals(10, sync.rankCount);
        assertEquals("player10", sync.ranks[9].name);
        assertEquals(990, sync.ranks[9].score);
    }

    @Test
    public void aRequestQueuedWhileAPassRunsIsServedInTheNext() throws Exception {
        writeNews("TOP 1\n");
        // A one-element array, so the listener can reach the worker that is assigned after it is
        // created.
        ServerSync[] sync = new ServerSync[1];
        sync[0] = new ServerSync(new GameWorld() {
            @Override public void onLoadDone() { hooks.add("ranks"); }
            @Override public void onNewsLoaded() {
                hooks.add("news");
                // Queued from inside the news hook while the pass runs, so the ranks hook comes
                // only afterwards, from a following pass.
                sync[0].queueRanksFetch(GameWorld.RANKS_URL, "granny");
            }
        });
        sync[0].clearNews();
        start(sync[0]);
        awaitHooks("news", "ranks");
    }

    @Test
    public void shortNewsLeavesTheMissingLinesNull() throws Exception {
        // With only two lines, the rank text is set and the later lines stay null.
        writeNews("TOP 3\nonly news\n");
        ServerSync sync = new ServerSync(game);
        sync.clearNews();
        start(sync);
        awaitHooks("news");
        assertEquals("TOP 3", sync.getRankText());
        assertNull(sync.getNewsLine4());
        assertNull(sync.getNewsHeader());
        assertNull(sync.getNewsFooter());
    }

    @Test
    public void serverDownGivesUpAfterRetriesAndKeepsTheDefaults() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once yields a port that nothing is listening on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", "" + closedPort);
        try {
            ServerSync sync = new ServerSync(game);
            sync.queueRanksFetch(GameWorld.RANKS_URL, "granny");
            long begin = System.currentTimeMillis();
            start(sync);
            // The ranks hook still fires once the worker gives up, at least 3000 ms later, and the
            // defaults stay in place.
            awaitHooks("ranks");
            assertTrue(System.currentTimeMillis() - begin >= 3000L);
            assertEquals("NONAME", sync.playerName);
            assertEquals(0, sync.rankCount);
            assertEquals("...", sync.ranks[0].name);
        } finally {
            // Restores the local server's port for the remaining tests.
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        }
    }
}
