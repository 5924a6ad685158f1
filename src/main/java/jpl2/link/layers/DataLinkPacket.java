/*
 * Encodes and decodes one link frame. A frame is SYN, DLE, STX, then a control/sequence header of
 * one byte, or two for sequences of 8 and above. The DLE-escaped payload follows, then DLE ETX and
 * a 16-bit CRC, high byte first. The CRC covers the unescaped header and payload, using a static
 * table built by the first constructor call; the SIBO flag only changes how ETX inside a frame is
 * handled.
 */
package jpl2.link.layers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import jpl2.PsionLink;
import jpl2.common.Resources;

/**
 * Represents a frame in the data link layer.
 */
  
public final class DataLinkPacket {
	// Constructor
	
	private DataLinkPacket(boolean SIBO) {
		// Entries 2i and 2i+1 come from entry i shifted left one bit within 16 bits, with the
		// polynomial 0x1021 XORed into exactly one of them. Because i never exceeds 2i, every
		// entry read is already filled, starting from table[0] = 0.
		if (table == null) {
			// calculate the CRC table
			table = new int[256];

			int genpoly = 0x1021;

			for (int i = 0; i < 128; ++i) {
				int c = table[i] & 0x8000;
				int crc = (table[i] << 1) & 0xFFFF; /* limit to 16-bits */
				if (c == 0) {
					table[i << 1] = crc;
					table[(i << 1) + 1] = crc ^ genpoly;
				} else {
					table[i << 1] = crc ^ genpoly;
					table[(i << 1) + 1] = crc;
				}
			}
		}
		this.SIBO = SIBO;
	}

	public static DataLinkPacket newDataLinkPacket(boolean SIBO) {
		
		return new DataLinkPacket(SIBO);
	}
	
	public void dispose() {
	}
	
	// Type of packet
	
	public int type() {
		// Results are frame-type constants, not control values: control 0 gives ACK (2), and
		// control 1 or 2 without a matching sequence gives -1.
		switch (control) {
			case 0: return ACK;
			case 1:
				if (sequence == 0) {
					return DISC;
				} else if (sequence == 1) {
					return DISC_REQ;
				}
				break;
			case 2:
				if (1 <= sequence && sequence <= 3) {
					return CON_REQ;
				} else if (4 <= sequence && sequence <= 6) {
					return CON_CON;
				} else if (sequence == 0) {
					// SIBO request
					return SIBO_REQ;
				}
				break;
			case 3: return DATA;
		}
		
		return -1;
	}

	
	// Control field
	
	public int getControl() {
		return control;
	}
	
	public void setControl(int control) {
		this.control = control;
	}
	
	
	// Sequence field
	
	public int getSequence() {
		return sequence;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}


	// Data payload
	
	public int getDataLength() {
		return dataLength;
	}
	
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}


	public int getRetries() {
		synchronized (this) {
			return retries;
		}
	}
	
	public void setRetries(int retries) {
		// Reads type(), so control and sequence must be set first; an ACK accepts exactly 1.
		if ((type() == ACK) && (retries == 0) || !inUse) {
			throw new RuntimeException("here");
		}
		if ((type() == ACK) && (retries != 1)) {
			throw new RuntimeException("here");
		}
		synchronized (this) {
			this.retries = retries;
		}
	}

	
	// Transmitting a packet

	private void write(int b, OutputStream out) throws IOException {
		// DLE is doubled and, outside SIBO, ETX becomes DLE EOT, so DLE followed by ETX appears
		// only at the frame end.
		switch (b) {
		case ETX:
			if (!SIBO) {
				out.write(DLE);
				out.write(EOT);
				return;
			}
			out.write(b);
			return;
		case DLE:
			out.write(DLE);
			out.write(DLE);
			return;
		default:
			out.write(b);
		}
	}
	
	/**
	 * Reverses write: -2 marks the closing DLE ETX, -3 an end of stream or an escape invalid in
	 * this mode.
	 */
	private int read(InputStream in) throws IOException {
		int b = in.read();
		switch (b) {
		case -1: return -3;
		case DLE:
			int b2 = in.read();
			switch (b2) {
			case ETX: return -2;
			case EOT: if (!SIBO) return ETX; return -3;
			case DLE: return DLE;
			default: return -3;
			}
		default: return b;
		}
	}
	
	public int calculateCRC() {
		int crc = 0;

		// Matches send's header layout: DATA (control 3) with sequence 2047 gives 0x3F (low bits 7
		// plus flag 8), then 2047>>3 = 255.
		if (sequence < 8) {
			int tmp = (0xFF & ((control << 4) | sequence));
			crc = nextCRC(crc, tmp);
		} else {
			int tmp = (0xFF & ((control << 4) | ((sequence & 7) | 8)));
			crc = nextCRC(crc, tmp);

			tmp = sequence >> 3;
			crc = nextCRC(crc, tmp);
		}

		for (int i=0;i<dataLength;i++) {
			crc = nextCRC(crc, 0xFF&data[i]);
		}

		return crc & 0xFFFF;
	}
	
	public void send(OutputStream out) throws IOException {
		send(out, this.type());
	}
	
	public void send(OutputStream out, int type) throws IOException {
		// Locking the stream keeps frames written from different threads from interleaving.
		synchronized (out) {
			if (PsionLink.DEBUG) System.out.println(Resources.translate("@res:debug:send") + this);

			if (retries > 0) {
				
				out.write(SYN);
				out.write(DLE);
				out.write(STX);
				
				if (sequence < 8) {
					int tmp = (0xFF & ((control << 4) | sequence));
					write(tmp, out);
				} else {
					int tmp = (0xFF & ((control << 4) | ((sequence & 7) | 8)));
					write(tmp, out);
					
					tmp = sequence >> 3;
					write(tmp, out);
				}

				for (int i=0;i<dataLength;i++) {
					write(0xFF&data[i], out);
				}

				int calculatedCRC = calculateCRC();
				out.write(DLE);
				out.write(ETX);
				// The CRC bytes follow DLE ETX unescaped, and receive reads them raw.
				out.write(0xFF&(calculatedCRC>>8));
				out.write(0xFF&(calculatedCRC));

				out.flush();
			} else {
				throw new IOException(Resources.translate("@res:exception:Tried_to_resend_too_many_times_"));
			}
			synchronized (this) {
				retries--;
			}
		}
	}

	
	// Receiving a packet
	
	public boolean receive(InputStream in) throws IOException {
		if (!inUse) {
			throw new RuntimeException("here");
		}
		// Returns false on a missing SYN or DLE STX, a bad escape or a CRC mismatch, and control
		// and sequence may already be overwritten by then; a stray byte before SYN fails the call.
		int b = in.read();
		if (b == -1) { return false; }
		if (b != SYN) { return false; }

		// read start of frame
		if (in.read() != DLE) return false;
		if (in.read() != STX) return false;	

		// read control & sequence
		int contSeq = 0xFF&read(in);
		int cont = (contSeq) >> 4;
		int seq = contSeq & 0x0F;

		// A nibble above 7 flags the extended form: nibble 0xF and next byte 255 give 7 + 255*8 =
		// 2047.
		if (seq > 7) {
			seq &= 7;
			int tmp = 0xFF&read(in); // read again...
			seq += tmp << 3;
		}

		this.control = cont;
		this.sequence = seq;
		this.dataLength = 0;

		// read data
		while (dataLength < DataLinkPacket.MAX_SIZE) {
			b = read(in);
			if (b == -2) { break; }
			if (b == -3) { return false; }
			else data[dataLength] = (byte)b;
			dataLength++;
		}

		// A full 300-byte payload leaves the loop before the terminator, so DLE ETX is checked
		// here.
		if (dataLength == DataLinkPacket.MAX_SIZE) {
			b = in.read();
			int b1 = in.read();
			if ((b != DLE)||(b1 != ETX)) {
				return false;
			}
		}

		// read CRC
		int crc_h = in.read();
		int crc_l = in.read();

		int calculatedCRC = calculateCRC();

		int crc = crc_h << 8 | crc_l;

		if (crc != calculatedCRC) {
			crc = calculateCRC();
			System.err.println(Resources.translate("@res:err:CRC_mismatch_"));

			return false;
		} else {
			return true;
		}
	}
	
	
	// Support methods

	private int nextCRC(int old_crc, int value) {
		// Bits above 16 pile up but never reach the lower bits; the index uses only bits 8 to 15,
		// and calculateCRC masks the result.
		return (old_crc << 8) ^ table[(old_crc >> 8 ^ value) & 0xff];
	}

	
	// Attributes

	public final byte[] data = new byte[MAX_SIZE];
	private int dataLength = 0;

	private boolean SIBO = false;

	private int control = 0;
	private int sequence = 0;
	private int retries = 0;

	// frame types
	
	public static final int CON_REQ = 0;
	public static final int CON_CON = 1;
	public static final int ACK = 2;
	public static final int DATA = 3;
	public static final int DISC = 4;
	public static final int DISC_REQ = 5;

	public static final int SIBO_REQ = 6;
	// special characters
	
	public static final int STX = 0x02;
	public static final int ETX = 0x03;
	public static final int EOT = 0x04;
	public static final int DLE = 0x10;
	public static final int SYN = 0x16;

	public static final int MAX_SIZE = 300;

	private static int[] table = null;

	private volatile boolean inUse = true;

	private static Stack pool = new Stack();


	public String toString() {
		return super.toString() + " [ " + "CONT " + control + " SEQ " + sequence + " DATA LEN " + dataLength + " TYPE " + typeString() + " ] " + formatData();
	}

	public String formatData() {
		if (type() != DATA) return "";

		StringBuffer buffer = new StringBuffer();
		for (int i=0;i<dataLength;i++) {
			int val = 0xFF & data[i];
			buffer.append(Integer.toHexString(val) + ", ");
		}

		return buffer.toString();
	}

	public String typeString() {
		switch (this.type()) {
			case CON_REQ: return "connection_request";
			case CON_CON: return "connection_confirmation";
			case ACK: return "acknowledgement";
			case DATA: return "data_frame";
			case DISC: return "disconnection";
			case DISC_REQ: return "disconnection_request";
			default: return "unknown(" + this.type()+")";
		}
	}
}
