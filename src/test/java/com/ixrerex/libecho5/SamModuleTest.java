/*
 * Tests SamModule against the board script through one port, opened before the first test and
 * closed after the last. Extra instances open their own port so that its line speed can be
 * checked. speed() reads the output rate of /dev/ttyMT2 through a Python one-liner. Because the
 * tests share the port and the static MT2BaudRate, they run in name order, and the rate test puts
 * the rate back to 0.
 */
package com.ixrerex.libecho5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// In name order: the APDU test must meet the stand-in's module before any reset.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SamModuleTest
{
    /**
     * Static so that the class-level open and close can reach it; fd holds the one port that all
     * the tests share.
     */
    private static final SamModule sam = new SamModule();
    private static FileDescriptor fd;
    /**
     * An instance field, so JUnit gives each test a fresh 64-byte buffer.
     */
    private final byte[] resp = new byte[64];

    @BeforeClass
    public static void openPort() throws IOException
    {
        Board.start();
        fd = sam.SmartCard_OpenPort();
    }

    @AfterClass
    public static void closePort()
    {
        sam.SmartCard_ClosePort(fd);
    }

    // The output rate of /dev/ttyMT2, read with TCGETS2: termios2 ends with c_ispeed and c_ospeed.
    private static int speed() throws IOException
    {
        // The ioctl fills the 44-byte buffer, and '=36x2I' skips 36 bytes and reads the last two
        // native unsigned ints; index 1 picks the second of them.
        Process python = new ProcessBuilder("python3", "-c", "import fcntl, os, struct; "
            + "t = fcntl.ioctl(os.open('/dev/ttyMT2', os.O_RDONLY | os.O_NOCTTY), 0x802C542A, bytes(44)); "
            + "print(struct.unpack('=36x2I', t)[1])").start();
        // If the ioctl fails, nothing numeric is printed and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(new String(python.getInputStream().readAllBytes()).trim());
    }

    private String hex(int count)
    {
        return SamModule.bytesToHex(Arrays.copyOf(resp, count));
    }

    @Test
    public void apduIsRefusedBeforeAResetThenAnswered()
    {
        byte[] apdu = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, (byte) 0xC7 };
        assertEquals(sam.Return_error_from_module, sam.SmartCard_APDU(fd, (byte) 1, apdu, resp, resp.length));
        assertEquals(5, sam.SmartCard_Reset(fd, (byte) 1, (byte) 0, resp, resp.length));
        assertEquals(4, sam.SmartCard_APDU(fd, (byte) 1, apdu, resp, resp.length));
        // The reply begins with 3F C7, the last two bytes of the command, and ends with 90 00.
        assertEquals("3F C7 90 00 ", hex(4));
    }

    @Test
    public void baudRateIsKeptForTheNextOpenUnlessRefused() throws IOException
    {
        try
        {
            assertEquals(sam.Success, sam.SmartCard_SetBaudRate(fd, (byte) 2));
            assertEquals(14400, SamModule.MT2BaudRate);
            // A refused rate leaves the stored 14400 alone.
            assertEquals(sam.Return_error_from_module, sam.SmartCard_SetBaudRate(fd, (byte) 0xF0));
            assertEquals(14400, SamModule.MT2BaudRate);
            SamModule next = new SamModule();
            FileDescriptor nextFd = next.SmartCard_OpenPort();
            assertNotNull(nextFd);
            // The new port opens at the stored 14400 rather than 19200.
            assertEquals(14400, speed());
            assertEquals(next.Success, next.SmartCard_ClosePort(nextFd));
        }
        finally
        {
            // Reset to 0 even on failure, since opensAt19200WhileNoRateIsSetAndCloses runs later
            // in name order and needs no rate set.
            SamModule.MT2BaudRate = 0;
        }
    }

    @Test
    public void hexText()
    {
        assertEquals("C8", SamModule.Byte2Hex((byte) 0xC8));
        assertEquals("01 C8 ", SamModule.bytesToHex(new byte[] { 0x01, (byte) 0xC8 }));
    }

    @Test
    public void opensAt19200WhileNoRateIsSetAndCloses() throws IOException
    {
        SamModule other = new SamModule();
        FileDescriptor otherFd = other.SmartCard_OpenPort();
        assertEquals(19200, speed());
        assertEquals(other.Success, other.SmartCard_ClosePort(otherFd));
    }

    @Test
    public void ppsGivesTheWholeReplyFrame()
    {
        assertEquals(9, sam.SmartCard_PPS(fd, (byte) 1, (byte) 0, resp, resp.length));
        assertEquals("02 00 03 37 00 0C 10 11 3B ", hex(9));
    }

    @Test
    public void resetGivesTheAtrOrTheModulesRefusal()
    {
        assertEquals(5, sam.SmartCard_Reset(fd, (byte) 1, (byte) 0, resp, resp.length));
        assertEquals("3B 03 C8 50 01 ", hex(5));
        // For slot 2, only the fifth byte is checked.
        assertEquals(5, sam.SmartCard_Reset(fd, (byte) 2, (byte) 3, resp, resp.length));
        assertEquals(2, resp[4]);
        assertEquals(sam.Return_error_from_module, sam.SmartCard_Reset(fd, (byte) 4, (byte) 0, resp, resp.length));
        // Slot 4 draws the module's refusal, while slot 5 gets a separate code,
        // Parameters_out_of_range.
        assertEquals(sam.Parameters_out_of_range, sam.SmartCard_Reset(fd, (byte) 5, (byte) 0, resp, resp.length));
    }

    @Test
    public void setFreqIsAcceptedOrRefused()
    {
        assertEquals(sam.Success, sam.SmartCard_SetFreq(fd, (byte) 2));
        assertEquals(sam.Return_error_from_module, sam.SmartCard_SetFreq(fd, (byte) 0xF0));
    }
}
