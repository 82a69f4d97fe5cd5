/*
 * Runs each device job of the library once and prints every return value as it comes, so negative
 * counts appear as error codes. The order is the scanner trigger and a timed read, a write then
 * read on RS232 and then RS485, and a reset, PPS, APDU and rate change on SAM slot 1. One 256-byte
 * buffer serves every read, and fd is reassigned to each port in turn, with each port closed
 * before the next is opened.
 */
import com.ixrerex.libecho5.ApiVersion;
import com.ixrerex.libecho5.BarcodeScanner;
import com.ixrerex.libecho5.RS232;
import com.ixrerex.libecho5.RS485;
import com.ixrerex.libecho5.SamModule;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Calls each job of the library once and prints its result: the scan is read from the scanner,
 * TEXT goes through RS232 and RS485, APDU (hex) to the SAM card in slot 1.
 * Usage: Example TEXT APDU
 */
public class Example
{
    public static void main(String[] args)
    {
        // Missing arguments throw ArrayIndexOutOfBoundsException, and the text is encoded with the
        // platform's default charset.
        byte[] text = args[0].getBytes();
        // parseHex takes an even number of hex digits with no separators and throws
        // IllegalArgumentException otherwise, so "00A4" gives the two bytes 0x00 and 0xA4.
        byte[] apdu = HexFormat.of().parseHex(args[1]);
        byte[] buf = new byte[256];
        System.out.println("API version: " + ApiVersion.getVersion());

        BarcodeScanner scanner = new BarcodeScanner();
        System.out.println("scanner trigger on: " + scanner.BarcodeScanner_Trigger(true));
        FileDescriptor fd = scanner.BarcodeScanner_OpenPort(9600);
        System.out.println("scan a barcode within 30 s");
        int count = scanner.BarcodeScanner_ReadData(fd, buf, buf.length, 30000);
        // trim drops the carriage return that ends each scan.
        System.out.println("scanner read: " + count + (count > 0 ? " " + new String(buf, 0, count).trim() : ""));
        System.out.println("scanner close: " + scanner.BarcodeScanner_ClosePort(fd));
        System.out.println("scanner trigger off: " + scanner.BarcodeScanner_Trigger(false));
        System.out.println("scanner trigger pulse: " + scanner.BarcodeScanner_TriggerPulse(500));

        RS232 rs232 = new RS232();
        fd = rs232.RS232_OpenPort(115200);
        System.out.println("RS232 write: " + rs232.RS232_WriteData(fd, text, text.length));
        count = rs232.RS232_ReadData(fd, buf, buf.length, 1000);
        System.out.println("RS232 read: " + count + (count > 0 ? " " + new String(buf, 0, count) : ""));
        System.out.println("RS232 close: " + rs232.RS232_ClosePort(fd));

        RS485 rs485 = new RS485();
        // RS232 and RS485 share one line, switched by a Gpio pin: opening RS232 sets the pin to 0
        // and opening RS485 sets it to 1.
        fd = rs485.RS485_OpenPort(115200);
        System.out.println("RS485 write: " + rs485.RS485_WriteData(fd, text, text.length));
        count = rs485.RS485_ReadData(fd, buf, buf.length, 1000);
        System.out.println("RS485 read: " + count + (count > 0 ? " " + new String(buf, 0, count) : ""));
        System.out.println("RS485 close: " + rs485.RS485_ClosePort(fd));

        SamModule sam = new SamModule();
        fd = sam.SmartCard_OpenPort();
        // When the open fails, fd is null and every later SAM call prints Port_open_ERROR.
        System.out.println("SAM open: " + (fd != null));
        System.out.println("SAM reset slot 1: " + hex(sam.SmartCard_Reset(fd, (byte) 1, (byte) 0, buf, buf.length), buf));
        System.out.println("SAM frequency 2: " + sam.SmartCard_SetFreq(fd, (byte) 2));
        System.out.println("SAM PPS slot 1: " + hex(sam.SmartCard_PPS(fd, (byte) 1, (byte) 0, buf, buf.length), buf));
        System.out.println("SAM APDU slot 1: " + hex(sam.SmartCard_APDU(fd, (byte) 1, apdu, buf, buf.length), buf));
        // MT2BaudRate is static and holds the rate that the next SmartCard_OpenPort uses; 0 means
        // no rate is set.
        System.out.println("SAM baud rate 3: " + sam.SmartCard_SetBaudRate(fd, (byte) 3) + ", MT2BaudRate " + SamModule.MT2BaudRate);
        System.out.println("SAM close: " + sam.SmartCard_ClosePort(fd));
    }

    // A count, then that many bytes in hex; a negative count is an error code.
    private static String hex(int count, byte[] buf)
    {
        // Only the first count bytes of the shared buffer are shown, so bytes left over from an
        // earlier, longer reply never appear.
        return count + (count > 0 ? " " + SamModule.bytesToHex(Arrays.copyOf(buf, count)) : "");
    }
}
