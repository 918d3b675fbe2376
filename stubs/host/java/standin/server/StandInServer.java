// Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway, feeds).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's back-end services (members API, login, tenant catalog, push gateway,
 * feeds), for running and testing the app here: one plain-HTTP server on 127.0.0.1.
 */
public final class StandInServer {

    /** The feature areas; each registers its endpoints in the routing table. */
    private static final Area[] AREAS = {
            new CatalogEndpoints(),
            new AuthEndpoints(),
            new ProfileEndpoints(),
            new CommunityEndpoints(),
            new PushEndpoints(),
            new FeedEndpoints(),
            new DiscussionEndpoints(),
            new InvitationEndpoints(),
            new LibraryEndpoints(),
            new BlogEndpoints(),
            new EventEndpoints(),
            new AnnouncementEndpoints(),
            new VolunteerEndpoints(),
            new MessagingEndpoints(),
            new FriendEndpoints(),
    };

    private final ServerSocket socket;
    private final ExecutorService pool;
    private final Store store;
    private final Router router;

    private StandInServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        store = new Store(baseUrl());
        router = new Router(store);
        for (Area area : AREAS) {
            area.register(router, store);
        }
    }

    /** Binds 127.0.0.1 on a free port and starts serving the seed data. */
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        Thread acceptor = new Thread(server::acceptLoop, "standin-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** e.g. "http://127.0.0.1:43210" */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Back to the seed data, all sessions forgotten. */
    public void reset() {
        store.reset();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                pool.execute(() -> serve(connection));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One request per connection. The request line is split at its first and last space because
     * the app appends query values unencoded, so a search text may hold spaces.
     */
    private void serve(Socket connection) {
        try (Socket s = connection) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[0];
            String length = headers.get("Content-Length");
            if (length != null && Integer.parseInt(length) > 0) {
                body = in.readNBytes(Integer.parseInt(length));
            }

            Response response;
            int first = requestLine.indexOf(' ');
            int last = requestLine.lastIndexOf(' ');
            if (first <= 0 || last <= first) {
                response = Response.status(400);
            } else {
                String method = requestLine.substring(0, first).toUpperCase();
                String target = requestLine.substring(first + 1, last);
                response = router.dispatch(new Request(store, method, target, headers, new String(body, StandardCharsets.UTF_8)));
            }
            write(s.getOutputStream(), response);
        } catch (IOException e) {
            // client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(Response.reason(response.status)).append("\r\n");
        if (response.body.length > 0) {
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }
}
