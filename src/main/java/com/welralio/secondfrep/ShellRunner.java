package com.welralio.secondfrep;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs command lines through a shell program (such as "su") fed on its standard input.
 */
public final class ShellRunner {

    /**
     * Starts shell, writes each command as a line and then "exit", and waits for the shell to end.
     * Returns its exit code, or -1 when it cannot be started or the wait is interrupted.
     */
    public static int run(final String shell, final String[] commands) {
        final Process process;
        try {
            process = new ProcessBuilder(shell).redirectErrorStream(true).start();
        } catch (IOException ex) {
            return -1;
        }
        try {
            final OutputStream out = process.getOutputStream();
            for (final String command : commands) {
                out.write((command + "\n").getBytes());
            }
            out.write("exit\n".getBytes());
            out.flush();
            out.close();
            // The output is read to its end so that a talkative command cannot block on a full pipe.
            final byte[] buffer = new byte[1024];
            while (process.getInputStream().read(buffer) >= 0) {
            }
            return process.waitFor();
        } catch (IOException ex) {
            process.destroy();
            return -1;
        } catch (InterruptedException ex) {
            process.destroy();
            return -1;
        }
    }
}
