/*
 * Follows the same flow as RS232 but for RS485 mode on /dev/ttyMT3, with -103xxx codes.
 * RS485_OpenPort switches the line with RS232_RS485_Switch(1), opens the device and returns the
 * descriptor that read, write and close take as an argument. A null descriptor gives
 * RS485_PORT_ERROR before any port call is made.
 */
package com.ixrerex.libecho5;

import java.io.FileDescriptor;

/**
 *  RS485 API document
 *
 * Open Port Open the COM port to connect RS485 port
 *
 * ReadData  Do read operation in RS485
 *
 * WriteData Transmit the buffer information in RS485
 *
 * ClosePort Close the RS485 port
 */

public class RS485 extends Wrapper{
    /**
     * Written only by RS485_OpenPort and never read by the other methods, which use their fd
     * argument.
     */
    private FileDescriptor fd1;

    private int RS485_SUCCESS;
    private int RS485_ERROR;
    private int RS485_TIMEOUT;
    private int RS485_PORT_ERROR;

    {
        RS485_SUCCESS = 0;
        RS485_ERROR = -103000;
        RS485_TIMEOUT = -103002;
        RS485_PORT_ERROR = -103001;
    }

    RS485_inner mRS485_inner = new RS485_inner();

    public  FileDescriptor RS485_OpenPort(int baudrate)
    {
        String parity = "no";
        String path = "/dev/ttyMT3";

        // Switching with 1 before Open_port mirrors RS232_OpenPort, which passes 0 for the same
        // device path.
        mRS485_inner.RS232_RS485_Switch(1);
        fd1 = Open_port(path, baudrate, parity);

        return fd1;
    }

    public  int RS485_ReadData(FileDescriptor fd, byte[] buf, int size, int timeout)
    {
        int Totalbytes = -1;

        if(fd != null)
        {
            // -1 becomes RS485_ERROR and -2 becomes RS485_TIMEOUT; any other result is returned as
            // is, so a result of 12 means 12 bytes were read.
            Totalbytes =  serial_read(fd, buf, size, timeout);
            if(Totalbytes == -1)
            {
                return RS485_ERROR;
            }
            else if(Totalbytes == -2)
            {
                return RS485_TIMEOUT;
            }
            else
            {
                return Totalbytes;
            }
        }
        else
        {
            return RS485_PORT_ERROR;
        }
    }

    /**
     * Any Write_port result other than -1 counts as success, even after a short write.
     */
    public int RS485_WriteData(FileDescriptor fd, byte[] buf, int size)
    {
        int Rcv = -1;
        if(fd != null)
        {
            Rcv = Write_port(fd, buf, size);
            if(Rcv != -1)
            {
                return RS485_SUCCESS;
            }
            else
            {
                return RS485_ERROR;
            }
        }
        else
        {
            return RS485_PORT_ERROR;
        }
    }

    public int RS485_ClosePort (FileDescriptor fd)
    {
        if(fd != null)
        {
            int ret = Close_port(fd);
            // Only 0 from Close_port counts as success; any other value becomes RS485_ERROR.
            if(ret == 0)
            {
                return RS485_SUCCESS;
            }
            else
            {
                return RS485_ERROR;
            }
        }
        else
        {
            return RS485_PORT_ERROR;
        }
    }

    /**
     * Gives this class its own Gpio instance through which it reaches RS232_RS485_Switch.
     */
    public class RS485_inner extends Gpio {
        RS485_inner() {
        }
    }
}
