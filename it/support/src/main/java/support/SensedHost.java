package support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import bridge.Bridge;
import com.obvator.iast.sensor.servlet.WebAppContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A host JVM started with the built agent jar as -javaagent, sending to a bridge stand-in of the
 * test's own; the bridge's record lines collect in records.
 */
public final class SensedHost implements AutoCloseable {

    /**
     * The sensor headers with the right password, and with a wrong one.
     */
    public static final String[] HANDSHAKE = { WebAppContext.HTTP_HDR_ACU_ASPECT, WebAppContext.ACUNETIX_ASPECT_ENABLED,
            WebAppContext.HTTP_HDR_ACU_PASSWORD, WebAppContext.ACUNETIX_ASPECT_DEF_PASSWORD };
    public static final String[] WRONG_PASSWORD = { WebAppContext.HTTP_HDR_ACU_ASPECT, WebAppContext.ACUNETIX_ASPECT_ENABLED,
            WebAppContext.HTTP_HDR_ACU_PASSWORD, "wrong" };

    public final List<String> records = new CopyOnWriteArrayList<>();
    private final int bridgePort = freePort();
    private final int port = freePort();
    private final File log;
    private final Process process;
    private HttpServer bridge;

    /**
     * @param command the JVM options and what to run, e.g. "-cp", classpath, main class, arguments
     */
    public SensedHost(String... command) throws Exception {
        startBridge();
        List<String> line = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Dsensoragent=http://localhost:" + bridgePort + "/",
                "-Dport=" + port));
        line.addAll(Arrays.asList(command));
        log = File.createTempFile("host", ".log");
        process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(log).start();
        for (long end = System.currentTimeMillis() + 60_000; !accepts(port); Thread.sleep(200)) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                fail("host did not start:\n" + output());
            }
        }
    }

    /**
     * A host running main with the test module's runtime class path.
     */
    public static SensedHost onClasspath(List<String> jvmOptions, String main, String... args) throws Exception {
        List<String> command = new ArrayList<>(jvmOptions);
        command.addAll(Arrays.asList("-cp", System.getProperty("host.classpath"), main));
        command.addAll(Arrays.asList(args));
        return new SensedHost(command.toArray(new String[0]));
    }

    /**
     * The routes that a host running main with one web application, /context=folder of it/webapps,
     * answers to a routes query asked on the path.
     */
    public static Set<String> routes(List<String> jvmOptions, String main, String context, String folder,
            String path) throws Exception {
        try (SensedHost host = onClasspath(jvmOptions, main, context + "=" + System.getProperty("webapps") + "/" + folder)) {
            host.get(path, queries("routes"));
            return data(host.awaitRecord("routes\t"));
        }
    }

    /**
     * Clears the records once any sending under way has reached the bridge.
     */
    public void forgetRecords() throws InterruptedException {
        Thread.sleep(1500);
        records.clear();
    }

    public void startBridge() throws IOException {
        bridge = Bridge.start(bridgePort, records::add);
    }

    public void stopBridge() {
        bridge.stop(0);
    }

    /**
     * Sends a request and gives the response body; headers come as name, value pairs.
     */
    public String request(String method, String pathAndQuery, String formBody, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        connection.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (formBody != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream body = in) {
            return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public String get(String pathAndQuery, String... headers) throws IOException {
        return request("GET", pathAndQuery, null, headers);
    }

    /**
     * Waits up to 15 seconds for a record that starts with the prefix, e.g. "GET\tname".
     */
    public String awaitRecord(String prefix) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (String record : records) {
                if (record.startsWith(prefix)) {
                    return record;
                }
            }
        }
        return fail("no record " + prefix + " among " + records + "\nhost output:\n" + output());
    }

    /**
     * The records of the events, with the messages' own PONG, sv and scan-id records left out.
     */
    public List<String> events() {
        return records.stream().filter(r -> !r.startsWith("PONG\t") && !r.startsWith("sv\t") && !r.startsWith("scan-id\t"))
                .collect(Collectors.toList());
    }

    /**
     * Asserts that the bridge holds just these events, one for each prefix: waits for them, then a
     * pause long enough for any other sending.
     */
    public void assertEvents(String... expectedPrefixes) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; unmatched(expectedPrefixes) == null
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
        }
        Thread.sleep(1500);
        assertEquals(Collections.emptyList(), unmatched(expectedPrefixes), "events: " + events());
    }

    /**
     * The events left once each prefix has taken one, or null when a prefix finds none.
     */
    private List<String> unmatched(String... prefixes) {
        List<String> unmatched = new ArrayList<>(events());
        for (String prefix : prefixes) {
            if (!unmatched.remove(unmatched.stream().filter(event -> event.startsWith(prefix)).findFirst().orElse(null))) {
                return null;
            }
        }
        return unmatched;
    }

    /**
     * Headers that ask the sensor these queries, with the right password and scan id scan-7.
     */
    public static String[] queries(String queries) {
        return new String[] { WebAppContext.HTTP_HDR_ACU_PASSWORD, WebAppContext.ACUNETIX_ASPECT_DEF_PASSWORD,
                WebAppContext.HTTP_HDR_ACU_QUERIES, queries, WebAppContext.HTTP_HDR_ACU_SCANID, "scan-7" };
    }

    /**
     * The data of a record whose data is an array, as a set.
     */
    public static Set<String> data(String record) {
        String array = record.split("\t")[1];
        return array.equals("[]") ? Collections.emptySet()
                : new HashSet<>(Arrays.asList(array.substring(1, array.length() - 1).split(", ")));
    }

    public static Set<String> setOf(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    public String output() {
        try {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.toString();
        }
    }

    @Override
    public void close() {
        process.destroyForcibly();
        stopBridge();
        log.delete();
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
