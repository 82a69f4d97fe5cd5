/*
 * Binds Java to the native library "echo", loaded once when the class initialises. Open_port takes
 * a descriptor from the native open and, when one is returned, wraps it in input and output
 * streams held in fields; Close_port closes those streams, then the descriptor. Reads, writes and
 * command exchanges go straight to native methods that take the descriptor as an argument.
 */
package com.ixrerex.libecho5;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Wrapper
{
	static
	{
		System.loadLibrary( "echo" );
	}
	private FileInputStream mInputStream;
	private FileOutputStream mOutputStream;
	private DataOutputStream mDataOutputStream;

	/**
	 * Holds the last descriptor from Open_port; Close_port closes the one passed to it.
	 */
	private FileDescriptor fd;

	protected FileDescriptor Open_port( String path, int baudRate, String parity )
		{

		fd = open( path, baudRate, parity);
		if ( fd != null )
		{
			mOutputStream = new FileOutputStream( fd );
			mDataOutputStream = new DataOutputStream( mOutputStream );
			mInputStream = new FileInputStream( fd );
		}
		return fd;
	}

	protected InputStream getInputStream()
	{
		return mInputStream;
	}

	protected int Read_port( FileDescriptor fd, byte[] buffer, int size, int timeout )
	{
		return serial_read(fd, buffer, size, timeout );
	}

	protected int Write_port( FileDescriptor fd, byte[] buffer, int size )
	{
		return serial_write( fd, buffer, size );
	}

	protected int Close_port( FileDescriptor fd )
	{
		try
		{
			// Null checks cover a failed Open_port; an IOException is printed and the native close
			// still runs.
			if ( mDataOutputStream != null )
				mDataOutputStream.close();
			if ( mInputStream != null )
				mInputStream.close();
			if ( mOutputStream != null )
				mOutputStream.close();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
		}
		return close( fd );
		
		}

	private static native FileDescriptor open( String path, int baudRate,String parity);
	private native int close( FileDescriptor fd );
	public native int serial_read( FileDescriptor fd, byte[] buffer, int size, int timeout );
	public native int serial_write( FileDescriptor fd, byte[] buffer, int size );
	public native int SendData ( FileDescriptor fd,byte[] data,int dataSize,int cmd,byte[] resp,int respSize);	
}
