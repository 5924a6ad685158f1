package jpl2.convert;

public class PsionFileConverter {

	/**
	 * Converts a String of text from the standard Java text format to the Psion document
	 * text format
	 */
	public static String toPsionString(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '\n':
					sb.append((char)0x06);
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * converts a String of text from the Psion document text format to the standard
	 * Java text format.
	 */
	public static String fromPsionString(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		for(int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case 0x06:
					sb.append('\n');
					break;
				case 0x07:
					sb.append('\n');
					break;
				case 0x08:
					sb.append('\n');
					break;
				case 0x0A:
					sb.append('\t');
					break;
				case 0x0B:
					sb.append('-');
					break;
				case 0x0C:
					sb.append('-');
					break;
				case 0x0E:
					sb.append(' ');
					break;
				case 0x09:
					sb.append('\t');
					break;
				case 0x0F:
					sb.append('.');
					break;
				case 0x10:
					sb.append(' ');
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
