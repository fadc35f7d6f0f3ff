package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the cloud stand-in (CloudStandIn.main, with its demo contents) in a JVM of its own, as the
 * cloud is another machine: under Robolectric the app's JVM carries a TLS provider beside which the
 * JDK's HTTPS server cannot start. Listens on 127.0.0.1 ports 443 and 80 (tests run as root).
 */
public final class CloudStandInProcess implements AutoCloseable {
    private final Process process;
    public final File storeDir;

    private CloudStandInProcess(Process process, File storeDir) {
        this.process = process;
        this.storeDir = storeDir;
    }

    public static CloudStandInProcess start() throws Exception {
        File dir = Files.createTempDirectory("cloud-standin").toFile();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", new File("target/test-classes").getAbsolutePath(),
                "-Dcloud.standin.keystore=" + System.getProperty("cloud.standin.keystore", "stubs/servers/cloud/cloud-keystore.p12"),
                "-Dcloud.standin.dir=" + dir.getAbsolutePath(), "standin.CloudStandIn")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        CompletableFuture<String> ready = CompletableFuture.supplyAsync(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    if (line.contains("listening")) return line;
                    System.out.println("[cloud] " + line);
                }
            } catch (Exception e) {
                return "failed: " + e;
            }
            return "exited";
        });
        String line = ready.get(20, TimeUnit.SECONDS);
        if (!line.contains("listening")) {
            p.destroyForcibly();
            throw new IllegalStateException("cloud stand-in did not start: " + line);
        }
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        return new CloudStandInProcess(p, dir);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
