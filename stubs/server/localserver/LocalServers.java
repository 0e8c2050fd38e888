// Local replacement, written from the app's callers: starts localserver.Servers once per JVM, for
// the tests and the start command, in a process of its own (a Robolectric sandbox would otherwise
// load the servers' classes itself), and stops it when the JVM exits. Its output goes on to this
// JVM's standard output, each line marked "[servers]".
package localserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds a file lock in the temp directory for the JVM's life, runs Servers with the test class
 * path and the seed file, and copies its output. It returns once the process prints "servers
 * ready", and fails if the process exits or 60 s pass first. A shutdown hook destroys the process
 * and releases the lock.
 */
public final class LocalServers {

    /** Set, to the servers' process id, once they run: a system property, so that every class loader sees it. */
    private static final String STARTED = "localserver.pid";

    private LocalServers() {
    }

    public static void ensureStarted() {
        // The system properties are one object for the JVM, whichever class loader loaded this class.
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            // The servers listen on fixed ports: one JVM of this machine at a time runs them, the
            // others wait here until it ends (the lock goes with the JVM).
            final FileLock ports;
            try {
                ports = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "localserver.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            } catch (IOException e) {
                throw new IllegalStateException("cannot lock the local servers' ports", e);
            }
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            File seed = new File(System.getProperty("basedir", System.getProperty("user.dir")), Servers.SEED);
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            final Process process;
            try {
                process = new ProcessBuilder(java, "-cp", classPath, Servers.class.getName(), seed.getAbsolutePath())
                        .redirectErrorStream(true).start();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the local servers", e);
            }
            final CountDownLatch ready = new CountDownLatch(1);
            final StringBuilder early = new StringBuilder();
            Thread output = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            if (ready.getCount() > 0) {
                                synchronized (early) {
                                    early.append(line).append('\n');
                                }
                                if (line.equals("servers ready")) {
                                    ready.countDown();
                                }
                            }
                            System.out.println("[servers] " + line);
                        }
                    } catch (IOException e) {
                        // the process ended
                    }
                }
            }, "local-servers-output");
            output.setDaemon(true);
            output.start();
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    process.destroy();
                    try {
                        process.waitFor(10, TimeUnit.SECONDS);
                        ports.release();
                    } catch (InterruptedException | IOException e) {
                        // the JVM ends: the lock goes with it
                    }
                }
            }, "local-servers-stop"));
            long deadline = System.currentTimeMillis() + 60_000;
            try {
                while (!ready.await(100, TimeUnit.MILLISECONDS)) {
                    if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                        process.destroy();
                        output.join(1000);
                        synchronized (early) {
                            throw new IllegalStateException("the local servers did not get ready:\n" + early);
                        }
                    }
                }
            } catch (InterruptedException e) {
                process.destroy();
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while the local servers started", e);
            }
            System.setProperty(STARTED, String.valueOf(process.pid()));
        }
    }
}
