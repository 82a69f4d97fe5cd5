/*
 * Drives a card reader with card slots over a serial port, using the native SendData inherited
 * from Wrapper. Each operation builds a small payload, tags it with a command code (0x37 for reset
 * and PPS, 0x36 for frequency, 0x15 for baud rate, 0x38 for APDU), sends it, renders the reply as
 * spaced uppercase hex and checks it with regular expressions. Results come back as the int codes
 * in the public fields, or as a reply length. The static MT2BaudRate is shared state:
 * SmartCard_SetBaudRate records a rate, and a later SmartCard_OpenPort opens /dev/ttyMT2 at it.
 */
package com.ixrerex.libecho5;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SamModule extends Wrapper
{
	/**
	 * Return code of successful operation
	 */
	

	public int Success = 0;
	
	/**
	 * Return code if fails to open serial port
	 */
	public int Port_open_ERROR = -105001;
	
	/**
	 * Return code if parameter is out of range 
	 */
	public int Parameters_out_of_range = -105002;
	
	/**
	 * Return code if module returns error response 
	 */
	public int Return_error_from_module= -105003;
	
	/**
	 * Return code of a general failure
	 */
	public int Failure = -105000;
	

	/**
	 * Static, so every instance shares it; 0 means no rate has been recorded and makes
	 * SmartCard_OpenPort use 19200. It holds bits per second, written only by
	 * SmartCard_SetBaudRate.
	 */
	public static int MT2BaudRate = 0;
	/**
	 * Set by SmartCard_OpenPort; the other methods take a descriptor parameter of the same name,
	 * which hides this field inside them.
	 */
	public FileDescriptor fd;
	
	/**
	  Constructor
	  Creates object
	*/   
	public SamModule()
	
	{
		
	}
	//convert byte to hex
	public static String Byte2Hex(Byte inByte)
	{
	
	    // %02x on a Byte prints its unsigned 8-bit value, so (byte)-56 gives c8, upper-cased to
	    // C8; the reply checks in this class match uppercase text.
	    return String.format("%02x", inByte).toUpperCase();
	}
	
	// convert byte array to hex
	  public static String bytesToHex(byte[] inBytArr) {
	    // Each byte becomes two hex digits plus a space, so byte k starts at character 3k; {0x37,
	    // 0x00} gives "37 00 ", trailing space included.
	    StringBuilder strBuilder = new StringBuilder();
	    for (int i = 0; i < inBytArr.length; i++) {
	      strBuilder.append(Byte2Hex(inBytArr[i]));
	      strBuilder.append(" ");
	    }
	    return strBuilder.toString();
	  }
	  
	

	/**
	 * Opens the smart card serial port (/dev/ttyMT2) with the last set baudrate,
	 * or 19200 if none was set
	  @return  file descriptor of the opened port, or null on failure
	
	*/
	public FileDescriptor SmartCard_OpenPort() 		
	{
		
		int baudrate ;
		System.out.println("baudtrate at open "+MT2BaudRate);
		if (MT2BaudRate == 0)
		{
			baudrate = 19200;
			System.out.println("baudtrate BD at open when 0 "+MT2BaudRate);
		}
		else
		{
			baudrate = MT2BaudRate;
			System.out.println("baudtrate BD at open when MT2 "+baudrate);
		}
		System.out.println("baudtrate BD at open when MT2 "+baudrate);
		String parity = "no";
		String path = "/dev/ttyMT2";
		
		// Open_port also builds Wrapper's streams when it gets a descriptor back; a null result is
		// returned unchanged.
		fd = Open_port( path, baudrate, parity );
		
		switch (baudrate) 
		{
		case  4800:
			baudrate = 0;
			break;
		case 9600:
			baudrate = 1;
			break;
		case 14400:
			baudrate = 2;
			break;
		case 19200:
			baudrate = 3;
			break;
		case 28800:
			baudrate = 4;
			break;
		case 38400:
			baudrate = 5;
			break;
		case 57600:
			baudrate = 6;
			break;
		case 115200:
			baudrate = 7;
			break;
		}
		System.out.println("set baudrate before "+baudrate);
		System.out.println("set baudrate before "+MT2BaudRate);
		               
		return fd;
	}
	

	/**
	 * Sends command 0x37 with one byte packing a 0-based slot index and SAMBaudRate; slotNo must
	 * be 1 to 4 and SAMBaudRate below 5. On a valid reply it returns the payload length and copies
	 * the payload into resp.
	 */
	public int SmartCard_Reset(FileDescriptor fd,byte slotNo, byte SAMBaudRate,byte[] resp,int respSize)
	{
		
		int retValue ;
		byte SlotNo = 0;
		
	

		if (fd == null)
		{
			return Port_open_ERROR;
			
		}
	
		else
		{
		// Turns the 1-based slotNo into the 0-based index sent to the module; any other value
		// leaves 0, and the range check below then returns Parameters_out_of_range.
		switch (slotNo) 
		{
		case 1:
			SlotNo = 0;
			break;
		case 2:
			SlotNo = 1;
			break;
		case 3:
			SlotNo = 2;
			break;
		case 4:
			SlotNo = 3;
			break;
		
		}
		}
		// check Reset parameters
		if((slotNo> 0 && slotNo< 5) && (SAMBaudRate<5))

		{			
			int cmd = 	0x37;
			
			 System.out.println(" reset SlotNo = "+SlotNo);
			 System.out.println(" reset baud = "+SAMBaudRate);
			
			// slot number in the high nibble
			int temp_data_form = ((0xff & SlotNo) << 4);
			// baud rate in the low nibble
			temp_data_form = temp_data_form|SAMBaudRate;
			 System.out.println("tempdata = "+temp_data_form);
			// For example, slotNo 3 with SAMBaudRate 2 gives index 2 and the byte (2<<4)|2 = 0x22.
			byte data[] = { (byte) temp_data_form };
			System.out.println("data = "+Arrays.toString(data));
			int d_size = data.length;
			byte[] buf = new byte[respSize];
			int buf_len = buf.length;
			System.out.println("d_size = "+d_size);
		
			// SendData fills buf; its return value is used below as the count of reply bytes.
			int rcv = SendData(fd,data,d_size,cmd,buf,buf_len);
			System.out.println("RESPONSE "+Arrays.toString(resp));

			// checks if the status byte, the fifth, is C8 (error)
			int i = 0;
			String strr = bytesToHex(buf);

			// Every byte takes three characters, so ^(.. ){4} skips bytes 0 to 3 and C8 must be
			// byte 4, e.g. "xx xx xx xx C8 ..."; the anchor lets find succeed at most once.
			String match = "^(.. ){4}C8";
			Pattern p= Pattern.compile(match);
			System.out.println("converted hex "+strr);
			Matcher m1= p.matcher(strr);
			
			while(m1.find())
			{i++;}
		
		if(i>0)
		{
				System.out.println("char present");
				return Return_error_from_module;
			}
			else
			{
				System.out.println("char not present rcv = "+rcv);

				// i is still 0 here; since bytes are space-separated, "37" matches only a byte
				// equal to 0x37, at any position in buf.
				String match1 = "37";

				Pattern a= Pattern.compile(match1);
				
				Matcher b= a.matcher(strr);
				
				while(b.find())
				{i++;}
				
				if(i>0)
				{
					System.out.println("char present after recieve = "+rcv);
					// strip the 5 byte header and the trailing byte
					System.arraycopy(buf,5,resp,0,(rcv-6));
					// rcv must be at least 6 or arraycopy throws; resp must hold rcv-6 bytes. E.g.
					// rcv 20 copies buf[5..18] and returns 14.
					int rec = rcv - 6;
					System.out.println("char present after recieve = "+rec);
					retValue = rec;
				}
				else
				{
					retValue = Failure;	
				}
			}
		}
		
		else
		{
			retValue = Parameters_out_of_range;
			
		}
		return retValue;
	}
	
	/**
	 * Sends command 0x36 with the frequency byte, which must be at most 5, and returns Success
	 * unless the reply holds a C9 byte.
	 */
	public int SmartCard_SetFreq(FileDescriptor fd, byte frequency)
	{
		int retValue;
	
		if (fd == null)
		{
			return Port_open_ERROR;
		}	
		else
		{
			//check setfreq parameters is not greater than 5
			if(frequency <= 5)

			{			
				int cmd = 	0x36;
				
				
				byte data[] = { frequency };
						
				byte[] resp = new byte[100];
				int respSize = resp.length;
				int rcv = SendData(fd,data,1,cmd,resp,respSize);
	
				int i = 0;
				String strr = bytesToHex(resp);

				System.out.println("converted hex "+strr);
				// Unanchored, so a 0xC9 byte anywhere in the 100-byte buffer counts as an error,
				// unlike the fixed-position test in SmartCard_Reset.
				String match = "C9";
				Pattern p= Pattern.compile(match);
				
				Matcher m1= p.matcher(strr);
				
				while(m1.find())
				{i++;}
				
				if(i>0)
				{
					System.out.println("char present");
					retValue = Return_error_from_module;
				}
				else
				{
					System.out.println("char not present rcv = "+rcv);
					retValue = Success;
				}
			}
			else
			{
				retValue = Parameters_out_of_range;	
			}	
		}		
		return retValue;
	}
	
/**
 * Uses command 0x37 like SmartCard_Reset, but sends three bytes and returns the whole reply,
 * header included, with its length rcv; SAMBaudRate must be below 3.
 */
public int SmartCard_PPS(FileDescriptor fd,byte slotNo, byte SAMBaudRate,byte[] resp, int respSize)
	
	{
		
		int retValue ;
		
		byte SlotNo = 0;
		
		// send PPS to SAM for setting baud rate
		byte PPS_Baudrate = 0;
		if (fd == null)
		{
			return Port_open_ERROR;
			
		}

	switch (slotNo) 
	{
	case 1:
		SlotNo = 0;
		break;
	case 2:
		SlotNo = 1;
		break;
	case 3:
		SlotNo = 2;
		break;
	case 4:
		SlotNo = 3;
		break;
	
	}
		// check PPS parameters
		if((slotNo> 0 && slotNo< 5) && (SAMBaudRate<3))

		{			
			int cmd = 	0x37;
			
			 System.out.println(" reset SlotNo = "+SlotNo);
			 System.out.println(" reset baud = "+SAMBaudRate);
			
			// slot number in the high nibble
			int temp_data_form = ((0xff & SlotNo) << 0x04);
			// 0x0c in the low nibble
			temp_data_form = temp_data_form|0x0c;
			 System.out.println("tempdata = "+temp_data_form);
			
			  // SAMBaudRate 0, 1 and 2 select 0x11, 0x13 and 0x18 as the third data byte.
			  switch(SAMBaudRate){
			  case 0:
			   PPS_Baudrate = 0x11;
			   break;
			  case 1:
			   PPS_Baudrate = 0x13;
			   
			   break;
			  case 2:
			   PPS_Baudrate = 0x18;
			   break;
			  }
			
			 
			 // E.g. slotNo 2 with SAMBaudRate 1 gives (1<<4)|0x0C = 0x1C, so data is {0x1C, 0x10,
			 // 0x13}.
			 byte data[] = { (byte) temp_data_form,0x10,PPS_Baudrate };

			System.out.println("data = "+Arrays.toString(data));
			
			int d_size = data.length;
			byte[] buf = new byte[respSize];
			int buf_len = buf.length;
			System.out.println("d_size = "+d_size);
		
			int rcv = SendData(fd,data,d_size,cmd,buf,buf_len);
			System.out.println("RESPONSE "+Arrays.toString(resp));

			// checks if the status byte, the fifth, is C8 (error)
			int i = 0;
			String strr = bytesToHex(buf);

			String match = "^(.. ){4}C8";
			Pattern p= Pattern.compile(match);
			System.out.println("converted hex "+strr);
			Matcher m1= p.matcher(strr);
			
			while(m1.find())
			{i++;}
		
		if(i>0)
		{
				System.out.println("char present");
				return Return_error_from_module;
			}
			else
			{
				System.out.println("char not present rcv = "+rcv);

				String match1 = "37";

				Pattern a= Pattern.compile(match1);
				
				Matcher b= a.matcher(strr);
				
				while(b.find())
				{i++;}
				
				if(i>0)
				{	
					System.out.println("char present after recieve = "+rcv);
					// Copies from offset 0, so resp must hold at least rcv bytes.
					System.arraycopy(buf,0,resp,0,rcv);
					int rec = rcv;
					System.out.print("resp = "+bytesToHex(resp));
					System.out.println("char present after recieve = "+rec);
					retValue = rec;
				}
				else
				{
					retValue = Failure;	
				}
			}
			
		
		}
		
		else
		{
			retValue = Parameters_out_of_range;
			
		}
	
			return retValue;
	}
	

	
	/**
	 * Sends command 0x15 with a rate code of at most 9; when the reply holds no EA byte it records
	 * the matching rate for the next SmartCard_OpenPort.
	 */
	public int SmartCard_SetBaudRate(FileDescriptor fd,byte baudRate)
	{
	
		int retValue ;
		
			if(fd == null)
			
				{
					return Port_open_ERROR;
					
				}
			
				if(baudRate <= 9)
				{			
					int cmd = 	0x15;
										
					byte data[] = { baudRate };
					
					//buffer for recieve data
					byte[] resp = new byte[100];
					int respSize = resp.length;
					SendData(fd,data,1,cmd,resp,respSize);
					int i = 0;
					String strr = bytesToHex(resp);
				
					// Any 0xEA byte anywhere in the reply buffer makes the method return before
					// MT2BaudRate is touched.
					String match = "EA";
					Pattern p= Pattern.compile(match);
					
					Matcher m1= p.matcher(strr);
					
					while(m1.find())
					{i++;}
					
					if(i>0)
					{
						return Return_error_from_module;
					}
					
					// Codes 0 to 8 map to fixed rates, e.g. 3 stores 19200 and 8 stores 500000.
					switch (baudRate) 
					{
					case 0:
						MT2BaudRate = 4800;
						break;
					case 1:
						MT2BaudRate = 9600;
						break;
					case 2:
						MT2BaudRate = 14400;
						break;
					case 3:
						MT2BaudRate = 19200;
						break;
					case 4:
						MT2BaudRate = 28800;
						break;
					case 5:
						MT2BaudRate = 38400;
						break;
					case 6:
						MT2BaudRate = 57600;
						break;
					case 7:
						MT2BaudRate = 115200;
						break;
					case 8:
						MT2BaudRate = 500000;
						break;
					}
					
					System.out.println("baudtrate at setbaud function BD  "+MT2BaudRate);
					
					retValue = Success;
					
				}
				else
				{
					retValue = Parameters_out_of_range;
					
				}	
		return retValue;	
	}
	
	
	/**
	 * The whole APDU array is sent as-is. 0xC7 in the status byte marks an error and 0x38 a valid reply.
	 */
	public int SmartCard_APDU(FileDescriptor fd,byte slotNo, byte[] APDU,byte[] resp,int respSize)
{
	
	byte SlotNo = 0;

	int retValue ;

	if (fd == null)
	{
		
		return Port_open_ERROR;
	}
	
	switch (slotNo) 
	{
	case 1:
		SlotNo = 0;
		break;
	case 2:
		SlotNo = 1;
		break;
	case 3:
		SlotNo = 2;
		break;
	case 4:
		SlotNo = 3;
		break;
	
	}
	// check slot number
	if((slotNo> 0 && slotNo< 5))

	{			
		int cmd = 	0x38;
		
		int d_size = APDU.length;
		
		
		System.out.println("d_size = "+d_size);
	
		// respSize sets only the receive buffer; resp must separately hold rcv-6 bytes.
		int buf_len  = respSize;
		
		byte[] buf = new byte[buf_len];
		
		int rcv = SendData(fd,APDU,d_size,cmd,buf,buf_len);
		
		// checks if the status byte, the fifth, is C7 (error)

				int i = 0;
				String strr = bytesToHex(buf);
				System.out.println("converted hex "+strr);
				// Same fixed-position test as SmartCard_Reset, here for C7 as byte 4.
				String match = "^(.. ){4}C7";
				Pattern p= Pattern.compile(match);
				
				Matcher m1= p.matcher(strr);
				
				while(m1.find())
				{i++;}
				
				if(i>0)
				{
					System.out.println("char present");
					retValue = Return_error_from_module;
				}
				else
				{
					System.out.println("char not present rcv = "+rcv);

	        		// As in SmartCard_Reset, any byte equal to 0x38 anywhere in buf counts; i is
	        		// still 0 at this point.
	        		String match1 = "38";

	        		Pattern d= Pattern.compile(match1);
	        		
	        		Matcher e= d.matcher(strr);
	        		
	        		while(e.find())
	        		{i++;}
	        		
	        		if(i>0)
	        		{
	        			System.out.println("char present after recieve = "+rcv);
	        			// strip the 5 byte header and the trailing byte
	        			System.arraycopy(buf,5,resp,0,(rcv-6));
	        			// E.g. rcv 12 copies buf[5..10] into resp and returns 6.
	        			int rec = rcv - 6;
	        			System.out.println("char present after recieve = "+rec);
	        			retValue = rec;
	        		}
	        		else
	        		{
	        			retValue = Failure;	
	        		}
				}
	}
	
	else
	{
		retValue = Parameters_out_of_range;
		
	}

return retValue;
}
	
	
	public int SmartCard_ClosePort(FileDescriptor fd)
	
	{
		int retValue;
		
		if (fd == null)
		{
			return Port_open_ERROR;
		}
		
		// Close_port closes the Java streams first, then the native descriptor; only a 0 result
		// maps to Success.
		int ret =Close_port(fd);
		
		if (ret == 0 )
			
		{
			retValue = Success;

			
		}
		else
		{
			retValue = Failure;
		}
		return retValue;
	}
}
