package com.ixrerex.libecho5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts stubs/board.py once for the whole run, on the folder that Gpio reads, and feeds its
 * scanner. Closing its standard input at exit removes its /dev links.
 */
class Board
{
    private static Process board;

    static synchronized void start() throws IOException
    {
        if (board != null)
        {
            return;
        }
        board = new ProcessBuilder("python3", "stubs/board.py", System.getProperty("libecho5.gpio"))
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
        if (!"ready".equals(line))
        {
            throw new IOException("stubs/board.py did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            try
            {
                board.getOutputStream().close();
                board.waitFor(5, TimeUnit.SECONDS);
            }
            catch (IOException | InterruptedException ex)
            {
                board.destroy();
            }
        }));
    }

    static void scan(String text) throws IOException
    {
        OutputStream in = board.getOutputStream();
        in.write((text + "\n").getBytes());
        in.flush();
    }
}
