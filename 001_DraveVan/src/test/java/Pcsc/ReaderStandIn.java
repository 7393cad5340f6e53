package Pcsc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs stubs/reader/start and stop, the stand-in for the reader devices and the phone,
 * and reads what the stand-in logged since the last start.
 */
public final class ReaderStandIn {
    private static Path readerDir;
    private static long logStart = -1;

    private ReaderStandIn() {
    }

    /** Restarts the stand-in with the readers named (acr1252, acr1251, acr122), or none; it stops with the JVM. */
    public static void start(String... readers) throws Exception {
        if (logStart < 0) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    stop();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
        logStart = Files.exists(log()) ? Files.size(log()) : 0;
        List<String> command = new ArrayList<>(List.of(dir().resolve("start").toString()));
        command.addAll(Arrays.asList(readers));
        run(command);
    }

    /** Stops the stand-in: no reader service. */
    public static void stop() throws Exception {
        run(List.of(dir().resolve("stop").toString()));
    }

    /** The NDEF, as hex, that the phone pushes when it is the peer-to-peer initiator. */
    public static void setPhoneMessage(String hex) throws Exception {
        Files.createDirectories(dir().resolve("build"));
        Files.writeString(dir().resolve("build/phone-message.hex"), hex);
    }

    /** What the stand-in logged since the last start. */
    public static String logText() throws Exception {
        byte[] bytes = Files.readAllBytes(log());
        return new String(bytes, (int) Math.min(logStart, bytes.length), (int) Math.max(0, bytes.length - logStart),
            StandardCharsets.ISO_8859_1);
    }

    private static Path log() {
        return dir().resolve("build/pcscd.log");
    }

    private static Path dir() {
        if (readerDir == null) {
            for (File folder = new File("").getAbsoluteFile(); folder != null; folder = folder.getParentFile()) {
                if (new File(folder, "stubs/reader/start").exists()) {
                    readerDir = folder.toPath().resolve("stubs/reader");
                    break;
                }
            }
        }
        return readerDir;
    }

    private static void run(List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + " failed");
        }
    }
}
