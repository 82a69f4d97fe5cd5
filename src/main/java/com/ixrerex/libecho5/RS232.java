/*
 * Opens the serial device /dev/ttyMT3 in RS232 mode, then reads, writes and closes it through the
 * Wrapper port calls, turning their results into 0 or the -102xxx codes. RS232_OpenPort must run
 * first: it calls RS232_RS485_Switch(0) on the inner Gpio subclass before opening, and the
 * descriptor it returns is what the other methods take.
 */
package com.ixrerex.libecho5;

import java.io.FileDescriptor;

/**
 * RS232 API document
 *
 * Open Port Open the COM port to connect RS232 port
 *
 * ReadData  Do read operation in RS232.
 *
 * WriteData Transmit the buffer information in RS232.
 *
 * ClosePort Close the RS232 port.
 */

public class RS232 extends Wrapper{
    /**
     * Written only by RS232_OpenPort; the other methods act on their fd argument.
     */
    private FileDescriptor fd;

    private int RS232_SUCCESS;
    private int RS232_ERROR;
    private int RS232_TIMEOUT;
    private int RS232_PORT_ERROR;

    {
        RS232_SUCCESS = 0;
        RS232_ERROR = -102000;
        RS232_TIMEOUT = -102002;
        RS232_PORT_ERROR = -102001;
    }

    RS232_inner mRS232_inner = new RS232_inner();

    public  FileDescriptor RS232_OpenPort(int RS232_Baud_Rate)
    {
        String parity = "no";
        String path = "/dev/ttyMT3";

        // RS485 opens this same device path after switching with 1, so the switch has to come
        // before Open_port to select this mode.
        mRS232_inner.RS232_RS485_Switch(0);
        fd = Open_port(path, RS232_Baud_Rate, parity);

        return fd;
    }

    public  int RS232_ReadData(FileDescriptor fd,byte[] buffer,int size, int timeout )
    {
        int Totalbytes = -1;

        if(fd != null)
        {
            // -1 maps to RS232_ERROR and -2 to RS232_TIMEOUT; any other value is passed back as
            // the number of bytes read.
            Totalbytes = serial_read(fd, buffer, size, timeout);
            if(Totalbytes == -1)
            {
                return RS232_ERROR;
            }
            else if(Totalbytes == -2)
            {
                return RS232_TIMEOUT;
            }
            else
            {
                return Totalbytes;
            }
        }
        else
        {
            return RS232_PORT_ERROR;
        }
    }

    public int RS232_WriteData(FileDescriptor fd, byte[] buffer, int size)
    {
        int Rcv = -1;
        if(fd != null)
        {
            Rcv = Write_port(fd, buffer, size);
            // Only -1 from Write_port is a failure; the written count is never compared with size.
            if(Rcv != -1)
            {
                return RS232_SUCCESS;
            }
            else
            {
                return RS232_ERROR;
            }
        }
        else
        {
            return RS232_PORT_ERROR;
        }
    }

    public int RS232_ClosePort (FileDescriptor fd)
    {
        if(fd != null)
        {
            int ret = Close_port(fd);
            // Any nonzero Close_port result becomes RS232_ERROR.
            if(ret == 0)
            {
                return RS232_SUCCESS;
            }
            else
            {
                return RS232_ERROR;
            }
        }
        else
        {
            return RS232_PORT_ERROR;
        }
    }

    public class RS232_inner extends Gpio {
        RS232_inner() {
        }
    }
}
