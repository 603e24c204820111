package com.jallara;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs stubs/server/EngagementServer.java once per test run on a free port, over a copy of the
 * example data folder, and keeps the request lines it prints.
 */
public final class TestServer {
    /**
     * Thread-safe because the reader thread appends while await() iterates; lines are never
     * removed, so requests from earlier tests stay visible.
     */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Null until start() runs; url() uses it as the started flag, and data() needs it set.
     */
    public static Path dataDir;
    private static int port;

    private TestServer() {
    }

    /**
     * Synchronized so only one server starts; the lock is reentrant, and dataDir is already set
     * when example() calls back in here during start().
     */
    public static synchronized String url() throws Exception {
        if (dataDir == null) {
            start();
        }
        return "http://127.0.0.1:" + port;
    }

    /** Replaces one of the data files the server answers from. */
    public static void data(String name, String json) throws Exception {
        Files.write(dataDir.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    /** An example data file, with the example's server address replaced by this server's. */
    public static String example(String name) {
        try {
            String json = new String(Files.readAllBytes(Paths.get("stubs/server/example-data", name)), StandardCharsets.UTF_8);
            return json.replace("http://127.0.0.1:8089", url());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for a request line that contains every fragment. */
    public static String await(String... fragments) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; each round rescans the whole log.
        for (int i = 0; i < 200; i++) {
            for (String line : requests) {
                boolean all = true;
                for (String fragment : fragments) {
                    all &= line.contains(fragment);
                }
                if (all) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request with " + String.join(", ", fragments) + " in " + requests);
    }

    private static void start() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes at once so the server process can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        dataDir = Files.createTempDirectory("server-data");
        try (var files = Files.list(Paths.get("stubs/server/example-data"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, dataDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        data("campaigns.json", example("campaigns.json"));
        // Uses the running JVM's own launcher, which compiles and runs the single source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/server/EngagementServer.java", String.valueOf(port), dataDir.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    requests.add(line);
                }
            } catch (Exception ignored) {
                // the server stopped
            }
        });
        // A daemon thread never keeps the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // Attempts i = 0 to 301, 50 ms apart, about 15 seconds; after the last one its connect
        // failure is thrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
