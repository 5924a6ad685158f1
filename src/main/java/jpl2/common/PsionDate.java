package jpl2.common;

/**
 * Converts between Java time (milliseconds since 1970) and EPOC time
 * (microseconds since 0000-01-01). Time zones are left to the callers.
 */
public class PsionDate {

	/** EPOC time of 1970-01-01 00:00, in microseconds. */
	private static final long EPOCH_OFFSET = 0x00DCDDB30F2F8000L;

	public static long convertUTCToPsionDate(long javaMillis) {
		return javaMillis * 1000 + EPOCH_OFFSET;
	}

	public static long convertPsionDateToUTC(long epocMicros) {
		return Math.floorDiv(epocMicros - EPOCH_OFFSET, 1000);
	}
}
