/*
 * An IOException that keeps a numeric device error code and uses ErrorCode's translated text for
 * that code as its message.
 */
package jpl2.link;

import java.io.IOException;

public class EpocException extends IOException {
	private int code = -1;

	public EpocException(int code) {
		super(ErrorCode.code(code));
		this.code = code;
	}

	public int getErrorCode() {
		return code;
	}
}
