/*
 * Tests that opening RS232 or RS485 sets the shared switch pin, gpio55's value file, to 0 or 1,
 * and that four bytes written come back from the board script. Each exchange test first writes the
 * opposite value, so the check proves that the open changed it. The last test shows that a null
 * descriptor makes each class return its own port error.
 */
package com.ixrerex.libecho5;

import static org.junit.Assert.assertEquals;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class SerialPortsTest
{
    /**
     * Paths.get throws NullPointerException when libecho5.gpio is unset.
     */
    private final Path mode = Paths.get(System.getProperty("libecho5.gpio"), "gpio" + Gpio.RS232_RS485_GPIO, "value");
    /**
     * 16 bytes, enough for the four-byte replies.
     */
    private final byte[] buf = new byte[16];

    @BeforeClass
    public static void startBoard() throws IOException
    {
        Board.start();
    }

    @Test
    public void rs232SwitchesTo0AndExchanges() throws IOException
    {
        RS232 port = new RS232();
        Files.writeString(mode, "1");
        FileDescriptor fd = port.RS232_OpenPort(115200);
        assertEquals("0", Files.readString(mode));
        // Write returns 0 on success, not the byte count; the read gives the count, 4.
        assertEquals(0, port.RS232_WriteData(fd, "ping".getBytes(), 4));
        assertEquals(4, port.RS232_ReadData(fd, buf, buf.length, 1000));
        assertEquals("ping", new String(buf, 0, 4));
        assertEquals(0, port.RS232_ClosePort(fd));
    }

    @Test
    public void rs485SwitchesTo1AndExchanges() throws IOException
    {
        RS485 port = new RS485();
        Files.writeString(mode, "0");
        // The test opens at 28800 rather than 115200.
        FileDescriptor fd = port.RS485_OpenPort(28800);
        assertEquals("1", Files.readString(mode));
        assertEquals(0, port.RS485_WriteData(fd, "pong".getBytes(), 4));
        assertEquals(4, port.RS485_ReadData(fd, buf, buf.length, 1000));
        assertEquals("pong", new String(buf, 0, 4));
        assertEquals(0, port.RS485_ClosePort(fd));
    }

    @Test
    public void aNullDescriptorGivesEachClassItsPortError()
    {
        BarcodeScanner scanner = new BarcodeScanner();
        // The scanner reports -104001, RS232 -102001 and RS485 -103001; the null descriptor
        // decides the result even though the length is 1 and the timeout 0.
        assertEquals(-104001, scanner.BarcodeScanner_ReadData(null, buf, 1, 0));
        assertEquals(-104001, scanner.BarcodeScanner_ClosePort(null));
        RS232 rs232 = new RS232();
        assertEquals(-102001, rs232.RS232_ReadData(null, buf, 1, 0));
        assertEquals(-102001, rs232.RS232_WriteData(null, buf, 1));
        assertEquals(-102001, rs232.RS232_ClosePort(null));
        RS485 rs485 = new RS485();
        assertEquals(-103001, rs485.RS485_ReadData(null, buf, 1, 0));
        assertEquals(-103001, rs485.RS485_WriteData(null, buf, 1));
        assertEquals(-103001, rs485.RS485_ClosePort(null));
        SamModule sam = new SamModule();
        // SamModule's code is compared through its instance field Port_open_ERROR rather than a
        // literal number.
        assertEquals(sam.Port_open_ERROR, sam.SmartCard_Reset(null, (byte) 1, (byte) 0, buf, 1));
        assertEquals(sam.Port_open_ERROR, sam.SmartCard_SetFreq(null, (byte) 0));
        assertEquals(sam.Port_open_ERROR, sam.SmartCard_PPS(null, (byte) 1, (byte) 0, buf, 1));
        assertEquals(sam.Port_open_ERROR, sam.SmartCard_SetBaudRate(null, (byte) 0));
        assertEquals(sam.Port_open_ERROR, sam.SmartCard_APDU(null, (byte) 1, buf, buf, 1));
        assertEquals(sam.Port_open_ERROR, sam.SmartCard_ClosePort(null));
    }
}
