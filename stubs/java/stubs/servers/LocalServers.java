package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in host of the replacement servers in stubs/ (not part of the product): one in-process HTTPS server on
 * port 443 and one plain HTTP server on port 80 of the loopback address that the served host names resolve to,
 * started once per JVM, that hand each request to the handler registered for the request's Host header. The JVM
 * reaches them under the code's own host names through the hosts file and trust store that
 * scripts/stub-servers.sh writes from stubs/hosts.txt; the server's key store is named by the setting
 * {@code stubs.keyStore} (password {@code stubs.keyStorePassword}).
 */
public final class LocalServers
{
    /**
     * Kept in the system properties, so that every class loader (each Robolectric sandbox loads this class anew)
     * shares the one registry and the one pair of servers.
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, HttpHandler> handlers = (Map<String, HttpHandler>) System.getProperties()
            .computeIfAbsent("stubs.servers.handlers", name -> new ConcurrentHashMap<String, HttpHandler>());

    private LocalServers()
    {
    }

    /** Registers the handler for the given host names and starts the servers if they are not running. */
    public static void register(HttpHandler handler, String... hostNames) throws IOException
    {
        for (String hostName : hostNames)
        {
            handlers.put(hostName.toLowerCase(Locale.US), handler);
        }
        synchronized (handlers)
        {
            if (!handlers.containsKey(""))
            {
                start(InetAddress.getByName(hostNames[0]));
                // The empty host name marks the servers as running; no request carries it.
                handlers.put("", exchange -> send(exchange, 404, "text/plain", new byte[0]));
            }
        }
    }

    private static void start(InetAddress address) throws IOException
    {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 50);
        for (HttpServer server : new HttpServer[]{https, http})
        {
            server.createContext("/", exchange -> route(handlers, exchange));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "local-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static SSLContext sslContext() throws IOException
    {
        String path = System.getProperty("stubs.keyStore");
        char[] password = System.getProperty("stubs.keyStorePassword", "changeit").toCharArray();
        if (path == null)
        {
            throw new IOException("stubs.keyStore is not set (see scripts/stub-servers.sh)");
        }
        try (InputStream in = new FileInputStream(path))
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        }
        catch (Exception e)
        {
            throw new IOException("cannot load " + path, e);
        }
    }

    private static void route(Map<String, HttpHandler> handlers, HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
        HttpHandler handler = handlers.get(host);
        try
        {
            if (handler == null)
            {
                send(exchange, 404, "text/plain", ("no server for " + host).getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                handler.handle(exchange);
            }
        }
        catch (RuntimeException e)
        {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    /** Sends a whole response. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
