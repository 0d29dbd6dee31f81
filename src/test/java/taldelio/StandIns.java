package taldelio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Starts the stand-ins of stubs/ for the tests: two scales (Kern on the first port, Soehnle on the second), the packing
 * API and the alibi library's origin. The tests run in target/run/app, so basePath ".." is target/run.
 */
public class StandIns {
    /**
     * The working directory target/run/app makes ".." resolve to target/run.
     */
    public static final File RUN = new File("..").getAbsoluteFile().toPath().normalize().toFile();
    public static final String BASE = System.getProperty("basedir", "../../..");
    public static final String ALIBI_JAR = BASE + "/target/packing-station-1.0.8.6-alibi_storage.jar";
    public static String kernPort, soehnlePort, apiRoot;
    static Map<String, Writer> scaleInputs = new HashMap<String, Writer>();
    static Process api;

    public static synchronized void start() throws Exception {
        if (kernPort != null) {
            return;
        }
        // Leftovers of an earlier run are removed before the origin script builds anew.
        for (String old : new String[] { "log", "alibi_origin.git", "alibi_origin.away", "dr_schmidt_alibi_storage" }) {
            delete(new File(RUN, old).toPath());
        }
        new File(RUN, "log").mkdirs();
        run("sh", BASE + "/stubs/alibi_origin.sh", RUN.getPath(), ALIBI_JAR, "1.0.2");
        Process kern = spawn("python3", BASE + "/stubs/scale.py", "kern");
        Process soehnle = spawn("python3", BASE + "/stubs/scale.py", "soehnle");
        // Each scale stub prints its port as its first line; readLine() blocks until it does.
        kernPort = firstLine(kern);
        soehnlePort = firstLine(soehnle);
        scaleInputs.put(kernPort, new OutputStreamWriter(kern.getOutputStream()));
        scaleInputs.put(soehnlePort, new OutputStreamWriter(soehnle.getOutputStream()));
        // Kern is listed first, matching the order of the ports.
        System.setProperty("gnu.io.rxtx.SerialPorts", kernPort + ":" + soehnlePort);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            kern.destroy();
            soehnle.destroy();
            api.destroy();
        }));
        freshApi();
    }

    /** Starts over: no user, packing line or station, nothing stored but the endpoint of a fresh packing API. */
    public static void reset() throws Exception {
        start();
        // Clearing the table first leaves api_endpoint, set by freshApi(), as the only stored
        // property.
        Core.table.clear();
        freshApi();
        Core.getInstance().current_user = null;
        Core.getInstance().current_packing_line = null;
        Core.getInstance().current_packing_station = null;
    }

    /** A packing API with the stand-in's own data, as at its start; the program's endpoint points at it. */
    public static synchronized void freshApi() throws IOException {
        if (api != null) {
            api.destroy();
        }
        api = spawn("python3", BASE + "/stubs/api.py", "0");
        apiRoot = firstLine(api);
        Core.getInstance().httpRoot = apiRoot;
        Core.getInstance().setProperty("api_endpoint", apiRoot);
    }

    /** Puts this weight on the scale the program is connected to and waits until the program reads it as stable. */
    public static void weigh(float kg) throws Exception {
        put(kg, true);
        Thread.sleep(300);
    }

    /** Puts this weight on the scale and waits until the program reads it, still settling. */
    public static void settling(float kg) throws Exception {
        put(kg, false);
    }

    /** Writes the weight to the scale and waits up to 5 s until the program reads it with this stability. */
    static void put(float kg, boolean stable) throws Exception {
        Writer scaleInput = scaleInputs.get(Core.getInstance().current_com_port);
        scaleInput.write(kg + "\n");
        scaleInput.flush();
        // Polls up to 1000 × 5 ms = 5 s, with a weight tolerance of 0.0005 kg. If that times out
        // it returns without failing.
        for (int i = 0; i < 1000 && !(Math.abs(Core.getInstance().current_weight - kg) < 0.0005 && Core.getInstance().current_is_stable == stable); i++) {
            Thread.sleep(5);
        }
    }

    public static void run(String... command) throws Exception {
        // The script's output goes to the test's console; a nonzero exit throws with the command
        // line.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command));
        }
    }

    static Process spawn(String... command) throws IOException {
        // stdout stays piped so that firstLine() can read it; stderr goes to the console.
        return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    static String firstLine(Process process) throws IOException {
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse order deletes children before their directories. A failed delete is
                // ignored.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
