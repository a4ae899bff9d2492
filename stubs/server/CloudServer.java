/*
 * Stand-in for the app's cloud server, which is not part of this project: the SAPI that the app
 * calls under /sapi/... (log-in and session, system information, features, profile, uploads,
 * media, downloads and thumbnails, folders, trash, albums, media-set and folder links, family,
 * plans, blog, feature hints), the sign-in pages (sign-up, mobile connect), the web address of
 * shared links (/client-action/..., sent on to the app's omh-v2://client-action/...) and the contacts
 * backup's SyncML session on the bare address. It listens on the loopback interface with the JDK's HTTP server, keeps its accounts
 * and their data in memory (Store) and answers each path and action that the app's own code sends,
 * in the JSON shapes that the app reads, from what it holds.
 *
 * Start: java -cp <app classes>:<gson> server.CloudServer [port]   (default 8480, see README.md)
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudServer {

    public static final int DEFAULT_PORT = 8480;

    /** Answers one call to a path and action. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    private static final class Route {
        final Handler handler;
        final boolean needsSession;

        Route(Handler handler, boolean needsSession) {
            this.handler = handler;
            this.needsSession = needsSession;
        }
    }

    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();

    /** A stand-in on the given port of the loopback interface (0: any free port), holding a new store. */
    public CloudServer(int port) {
        this(port, new Store());
    }

    public CloudServer(int port, Store store) {
        this.store = store;
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            try {
                Call call = new Call(exchange, store);
                try {
                    dispatch(call);
                } catch (NumberFormatException e) {
                    call.error(400, "COM-1001", "Invalid parameter: " + e.getMessage());
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        // Each area registers its paths and actions.
        new SessionArea().register(this);
        new ProfileArea().register(this);
        new MediaArea().register(this);
        new UploadArea().register(this);
        new DownloadArea().register(this);
        new FolderArea().register(this);
        new TrashArea().register(this);
        new SignInPages().register(this);
        new LabelArea().register(this);
        new MediaSetArea().register(this);
        new FolderLinkArea().register(this);
        new FamilyArea().register(this);
        new PlanArea().register(this);
        new BlogArea().register(this);
        new FeatureHintArea().register(this);
        new ContactsArea().register(this);
    }

    /** Serves the action of the path ("/sapi/media", "get"; a null action: the path without one) to callers with a session. */
    public void on(String path, String action, Handler handler) {
        routes.put(path + "?" + action, new Route(handler, true));
    }

    /** Serves the action of the path to every caller (log-in, sign-in pages, system information). */
    public void onPublic(String path, String action, Handler handler) {
        routes.put(path + "?" + action, new Route(handler, false));
    }

    private void dispatch(Call call) throws IOException {
        Route route = routes.get(call.path() + "?" + call.param("action"));
        if (route == null && call.path().startsWith("/client-action/")) {
            // The web address of a shared link (album, family): the browser is sent on to the app's client action.
            call.redirect("omh-v2:/" + call.exchange.getRequestURI());
        } else if (route == null) {
            System.err.println("CloudServer: no " + call.exchange.getRequestMethod() + " " + call.exchange.getRequestURI());
            call.error(404, "COM-1004", "Unknown call " + call.path() + " " + call.param("action"));
        } else if (route.needsSession && call.account == null) {
            call.error(401, "SEC-1003", "Not authenticated");
        } else {
            route.handler.handle(call);
        }
    }

    public Store store() {
        return store;
    }

    public CloudServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port();
    }

    public static void main(String[] args) {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, Store.seeded()).start();
        System.out.println("Cloud server stand-in at " + server.url() + ", account " + Store.USER + " / " + Store.PASSWORD);
    }
}
