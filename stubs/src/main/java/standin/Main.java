// Stand-in (stubs/) server's start: loads each jar in plugins/, enables it, then reads console lines while ticking 20 times a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;

public final class Main {
    private Main() {
    }

    /** Options: --with PlaceholderAPI,CMI names the stand-in plugins that count as installed. */
    public static void main(String[] args) throws Exception {
        Set<String> standIns = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--with")) {
                standIns.addAll(Arrays.asList(args[i + 1].split(",")));
            }
        }
        Server server = new Server(new File("."), standIns, System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader()));
        }
        server.enablePlugins();

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    input.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long nextTick = System.currentTimeMillis() + 50;
            for (String line = input.poll(); line != null; line = input.poll()) {
                if (line.trim().equals("stop")) {
                    server.stop();
                    return;
                }
                server.console(line);
            }
            server.tick();
            Thread.sleep(Math.max(0, nextTick - System.currentTimeMillis()));
        }
    }
}
