/*
 * Drives a barcode scanner through a serial port and a GPIO trigger line. The caller opens the
 * port and passes the returned descriptor to each read and to the close call, while the trigger
 * methods start scans. The port calls come from Wrapper, and pin control comes from the inner Scan
 * subclass of Gpio. Each method maps failures onto the -104xxx codes set in the instance
 * initializer, and 0 means success.
 */
package com.ixrerex.libecho5;

import java.io.FileDescriptor;
import java.util.concurrent.TimeUnit;

/**
 * BarcodeScanner API document
 *
 * Open Port Open the port to connect barcodescanner
 *
 * ReadData  Do read operation in barcodescannner.
 *
 * ClosePort Close the barcodescanner port.

 * Trigger   Invoking the  barcodescannner scanning data
 */
public class BarcodeScanner extends Wrapper {
    /**
     * Set only by BarcodeScanner_OpenPort; the read and close methods use the descriptor passed to
     * them instead.
     */
    private FileDescriptor fd;
    private int QR_SUCCESS;
    private int QR_ERROR;
    private int QR_TIMEOUT;
    private int QR_PORT_ERROR;
    private int SCANNER_GPIO ;

    {
        // The codes end in 000 for a failed operation, 001 for a null descriptor and 002 for a
        // read timeout. SCANNER_GPIO is the pin number handed to every Scan call.
        SCANNER_GPIO = 54;
        QR_ERROR = -104000;
        QR_SUCCESS = 0;
        QR_TIMEOUT = -104002;
        QR_PORT_ERROR = -104001;
    }
    Scan mScan = new Scan();

    public FileDescriptor BarcodeScanner_OpenPort(int QR_Baud_Rate)
    {

        String parity = "no";
        String path = "/dev/ttyMT1";

        // The descriptor from Open_port is returned unchanged, so a failed open shows up however
        // Open_port reports it.
        fd = Open_port(path, QR_Baud_Rate, parity);

        return fd;
    }

    public int BarcodeScanner_ReadData(FileDescriptor fd, byte[] buf,int size, int timeout)
    {

        int Totalbytes = -1;
        if (fd != null)
        {
            // serial_read signals failure with -1 and timeout with -2; any other result, including
            // 0, is returned as the byte count.
            Totalbytes = serial_read(fd, buf, size, timeout);
            if(Totalbytes == -1)
            {
                return QR_ERROR;
            }
            else if(Totalbytes == -2)
            {
                return QR_TIMEOUT;
            }
            else
            {
                return Totalbytes;
            }
        }
        else
        {
            return QR_PORT_ERROR;
        }
    }

    public int BarcodeScanner_ClosePort (FileDescriptor fd)
    {
        if(fd != null)
        {
            int ret = Close_port(fd);
            if(ret == 0)
            {
                return QR_SUCCESS;
            }
            else
            {
                return QR_ERROR;
            }
        }
        else
        {
            return QR_PORT_ERROR;
        }
    }

    public int BarcodeScanner_Trigger (boolean value)
    {
        // A nonzero result from check_if_exported leads to exporting the pin before its direction
        // is set, and the export result is not checked.
        if(mScan.check_if_exported(SCANNER_GPIO) != 0)
        {
            mScan.export_gpio(SCANNER_GPIO);
            System.out.println("Exported \n");
        }
        // The value is written only when the direction call returns exactly 1; any other result
        // falls through to QR_ERROR. For example, true writes value 1 and false writes value 0.
        if(mScan.set_gpio_direction(1,SCANNER_GPIO) == 1)
        {
            if(value)
            {
                if(mScan.set_gpio_value(1, SCANNER_GPIO))
                {
                    return QR_SUCCESS;
                }else{
                    return QR_ERROR;
                }
            }
            else
            {
                if(mScan.set_gpio_value(0, SCANNER_GPIO))
                {
                    return QR_SUCCESS;
                }else{
                    return QR_ERROR;
                }
            }
        }
        return QR_ERROR;
    }

    public int BarcodeScanner_TriggerPulse (int Time)
    {
        if(mScan.check_if_exported(SCANNER_GPIO) != 0)
        {
            mScan.export_gpio(SCANNER_GPIO);
            System.out.println("Exported \n");
        }
        if(mScan.set_gpio_direction(1,SCANNER_GPIO) == 1)
        {
            // The pulse drives the pin to 0, waits Time microseconds, then sets it back to 1. For
            // example, Time = 500 holds value 0 for about half a millisecond.
            if(mScan.set_gpio_value(0, SCANNER_GPIO))
            {
                try {
                    TimeUnit.MICROSECONDS.sleep(Time);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                if(mScan.set_gpio_value(1, SCANNER_GPIO))
                {
                    return QR_SUCCESS;
                }
                else
                {
                    System.out.println("TrigPulse Error");
                    return QR_ERROR;
                }
            }
            else
            {
                System.out.println("TrigPulse Error2");
                return QR_ERROR;
            }
        }
        return QR_ERROR;
    }

    protected class Scan extends  Gpio{
    }

}
