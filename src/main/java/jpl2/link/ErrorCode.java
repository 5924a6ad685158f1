/*
 * Names the device error codes, zero for none and -1 to -43 for failures, and turns a code into a
 * translated message. code() maps each named constant to the resource key "@res:errorcodes:"
 * followed by that constant's own name, and error() wraps a code in an EpocException and throws
 * it.
 */
package jpl2.link;

import java.io.IOException;

import jpl2.common.Resources;

public class ErrorCode {
	// Codes
	public static final int NONE = 0;
	/**
	 * The failure codes run without gaps from -1 to -43, each one below the last.
	 */
	public static final int NOT_FOUND = -1;
	public static final int GENERAL = -2;
	public static final int CANCEL = -3;
	public static final int NO_MEMORY = -4;
	public static final int NOT_SUPPORTED = -5;
	public static final int ARGUMENT = -6;
	public static final int TOTAL_LOSS_OF_PRECISION = -7;
	public static final int BAD_HANDLE = -8;
	public static final int OVERFLOW = -9;
	public static final int UNDERFLOW = -10;
	public static final int ALREADY_EXISTS = -11;
	public static final int PATH_NOT_FOUND = -12;
	public static final int DIED = -13;
	public static final int IN_USE = -14;
	public static final int SERVER_TERMINATED = -15;
	public static final int SERVER_BUSY = -16;
	public static final int COMPLETION = -17;
	public static final int NOT_READY = -18;
	public static final int UNKNOWN = -19;
	public static final int CORRUPT = -20;
	public static final int ACCESS_DENIED = -21;
	public static final int LOCKED = -22;
	public static final int WRITE = -23;
	public static final int DISMOUNTED = -24;
	public static final int EOF = -25;
	public static final int DISK_FULL = -26;
	public static final int BAD_DRIVER = -27;
	public static final int BAD_NAME = -28;
	public static final int COMMS_LINE_FAIL = -29;
	public static final int COMMS_FRAME = -30;
	public static final int COMMS_OVERRUN = -31;
	public static final int COMMS_PARITY = -32;
	public static final int TIMEOUT = -33;
	public static final int COULD_NOT_CONNECT = -34;
	public static final int COULD_NOT_DISCONNECT = -35;
	public static final int DISCONNECTED = -36;
	public static final int BAD_LIBRARY_ENTRY_POINT = -37;
	public static final int BAD_DESCRIPTOR = -38;
	public static final int ABORT = -39;
	public static final int TOO_BIG = -40;
	public static final int DIVIDE_BY_ZERO = -41;
	public static final int BAD_POWER = -42;
	public static final int DIR_FULL = -43;

	public static String code(int c) {
		switch (c) {
		case DIR_FULL:
			return res("DIR_FULL");
		case BAD_POWER:
			return res("BAD_POWER");
		case DIVIDE_BY_ZERO:
			return res("DIVIDE_BY_ZERO");
		case TOO_BIG:
			return res("TOO_BIG");
		case ABORT:
			return res("ABORT");
		case BAD_DESCRIPTOR:
			return res("BAD_DESCRIPTOR");
		case BAD_LIBRARY_ENTRY_POINT:
			return res("BAD_LIBRARY_ENTRY_POINT");
		case DISCONNECTED:
			return res("DISCONNECTED");
		case COULD_NOT_DISCONNECT:
			return res("COULD_NOT_DISCONNECT");
		case COULD_NOT_CONNECT:
			return res("COULD_NOT_CONNECT");
		case TIMEOUT:
			return res("TIMEOUT");
		case COMMS_PARITY:
			return res("COMMS_PARITY");
		case COMMS_OVERRUN:
			return res("COMMS_OVERRUN");
		case COMMS_FRAME:
			return res("COMMS_FRAME");
		case COMMS_LINE_FAIL:
			return res("COMMS_LINE_FAIL");
		case BAD_NAME:
			return res("BAD_NAME");
		case BAD_DRIVER:
			return res("BAD_DRIVER");
		case DISK_FULL:
			return res("DISK_FULL");
		case EOF:
			return res("EOF");
		case DISMOUNTED:
			return res("DISMOUNTED");
		case WRITE:
			return res("WRITE");
		case LOCKED:
			return res("LOCKED");
		case ACCESS_DENIED:
			return res("ACCESS_DENIED");
		case CORRUPT:
			return res("CORRUPT");
		case UNKNOWN:
			return res("UNKNOWN");
		case NOT_READY:
			return res("NOT_READY");
		case COMPLETION:
			return res("COMPLETION");
		case SERVER_BUSY:
			return res("SERVER_BUSY");
		case SERVER_TERMINATED:
			return res("SERVER_TERMINATED");
		case IN_USE:
			return res("IN_USE");
		case DIED:
			return res("DIED");
		case PATH_NOT_FOUND:
			return res("PATH_NOT_FOUND");
		case ALREADY_EXISTS:
			return res("ALREADY_EXISTS");
		case UNDERFLOW:
			return res("UNDERFLOW");
		case OVERFLOW:
			return res("OVERFLOW");
		case BAD_HANDLE:
			return res("BAD_HANDLE");
		case TOTAL_LOSS_OF_PRECISION:
			return res("TOTAL_LOSS_OF_PRECISION");
		case ARGUMENT:
			return res("ARGUMENT");
		case NOT_SUPPORTED:
			return res("NOT_SUPPORTED");
		case NO_MEMORY:
			return res("NO_MEMORY");
		case CANCEL:
			return res("CANCEL");
		case GENERAL:
			return res("GENERAL");
		case NOT_FOUND:
			return res("NOT_FOUND");
		case NONE:
			return res("NONE");
		}

		// Unmatched codes such as 5 or -44 get a generic translated message with the number passed
		// as its single argument.
		return Resources.translate("@res:errorcodes:unknown_error", //$NON-NLS-1$
				new Object[] { new Integer(c) });
	}

	/**
	 * This never returns normally, so a caller can use it as a statement wherever an error result
	 * is found; the thrown EpocException keeps the code for getErrorCode.
	 */
	public static void error(int e) throws IOException {
		throw new EpocException(e);
	}

	/**
	 * The string passed in is always the exact name of a constant, so the resource file needs one
	 * entry per constant under this prefix.
	 */
	private static String res(String code) {
		return Resources.translate("@res:errorcodes:" + code); //$NON-NLS-1$
	}
}
