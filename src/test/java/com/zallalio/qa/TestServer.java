/*
 * Starts a server from stubs/server as a separate JVM and owns it for a try-with-resources block.
 * The constructor picks the port, launches java on the source file with the port as first argument
 * and the caller's arguments after it, then blocks until the child prints its first line.
 */
package com.zallalio.qa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Runs a stand-in server from stubs/server as its own process on a free loopback port. */
public final class TestServer implements AutoCloseable {
    public final int port;
    private final Process process;

    public TestServer(String source, String... args) throws IOException {
        this(0, source, args);
    }

    /** On the given port, or on a free one for 0. */
    public TestServer(int fixedPort, String source, String... args) throws IOException {
        // Binding and closing a ServerSocket turns 0 into a free port number; closing it leaves
        // the port for the child to bind.
        try (ServerSocket socket = new ServerSocket(fixedPort)) {
            port = socket.getLocalPort();
        }
        String[] command = new String[3 + args.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = new File("stubs/server", source).getPath();
        command[2] = String.valueOf(port);
        System.arraycopy(args, 0, command, 3, args.length);
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Only the first line is read; end of stream or any text not starting with "listening"
        // kills the child and throws.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) {
            process.destroy();
            throw new IOException(source + " did not start: " + line);
        }
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since close cannot throw InterruptedException.
            Thread.currentThread().interrupt();
        }
    }
}
