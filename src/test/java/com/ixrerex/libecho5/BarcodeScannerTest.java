/*
 * Tests the scanner against the board script that Board starts, whose pins live in the folder
 * named by libecho5.gpio. A fed scan is read, and a second read then times out. The trigger writes
 * the pin's direction and value files. A folder with no pins makes Trigger export pin 54 and still
 * fail.
 */
package com.ixrerex.libecho5;

import static org.junit.Assert.assertEquals;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarcodeScannerTest
{
    private final BarcodeScanner scanner = new BarcodeScanner();
    private final Path pin = Paths.get(System.getProperty("libecho5.gpio"), "gpio54");

    @Rule
    public TemporaryFolder bare = new TemporaryFolder();

    @BeforeClass
    public static void startBoard() throws IOException
    {
        Board.start();
    }

    @Test
    public void readsAScanThenTimesOut() throws IOException
    {
        FileDescriptor fd = scanner.BarcodeScanner_OpenPort(9600);
        Board.scan("4006381333931");
        byte[] buf = new byte[64];
        // 13 digits plus the carriage return that ends the scan.
        assertEquals(14, scanner.BarcodeScanner_ReadData(fd, buf, buf.length, 2000));
        assertEquals("4006381333931\r", new String(buf, 0, 14));
        // Nothing more was fed, so the 100 ms read ends with the timeout code.
        assertEquals(-104002, scanner.BarcodeScanner_ReadData(fd, buf, buf.length, 100));
        assertEquals(0, scanner.BarcodeScanner_ClosePort(fd));
    }

    @Test
    public void triggerDrivesThePin() throws IOException
    {
        assertEquals(0, scanner.BarcodeScanner_Trigger(true));
        assertEquals("out", Files.readString(pin.resolve("direction")));
        assertEquals("1", Files.readString(pin.resolve("value")));
        assertEquals(0, scanner.BarcodeScanner_Trigger(false));
        assertEquals("0", Files.readString(pin.resolve("value")));
    }

    @Test
    public void pulseEndsHigh() throws IOException
    {
        // Starting low shows that the pulse itself leaves the pin at 1.
        Files.writeString(pin.resolve("value"), "0");
        assertEquals(0, scanner.BarcodeScanner_TriggerPulse(500));
        assertEquals("1", Files.readString(pin.resolve("value")));
    }

    @Test
    public void triggerExportsAMissingPinAndFailsWhenNoneAppears() throws IOException
    {
        String folder = System.getProperty("libecho5.gpio");
        // The scanner is built after the switch, so it sees the empty folder.
        System.setProperty("libecho5.gpio", bare.getRoot().getPath());
        try
        {
            // Export only writes a plain file named export here; no gpio54 folder appears, so
            // writing its direction fails.
            assertEquals(-104000, new BarcodeScanner().BarcodeScanner_Trigger(true));
        }
        finally
        {
            // Restored in finally so that a failed assertion cannot leave later tests on the empty
            // folder.
            System.setProperty("libecho5.gpio", folder);
        }
        assertEquals("54", Files.readString(bare.getRoot().toPath().resolve("export")));
    }
}
