package jpl2.link;

import java.io.IOException;

import jpl2.common.Resources;

/**
 * IOException carrying one of the reason codes below, with the code inserted into the translated
 * message.
 */
public class PsionLinkException extends IOException {
    public static final int CONNECTING_TO_SELF=0;
    public static final int NO_CONNECTION_CONFIRMATION=1;
    public static final int NO_ACKNOWLEDGEMENT=2;
    public static final int INTERRUPTED_CONNECTION=3;
    public static final int FRAME_RECEIVE_TIMED_OUT=4;
    private int reason=-1;
    
    /**
     * Constructor PsionLinkException.
     * @param reason one of the reason code constants
     */
    public PsionLinkException(int reason) {
        // The reason code is passed as the message argument.
        super(Resources.translate("@res:exception:PsionLinkException", new Object[]{new Integer(reason)}));
        this.reason=reason;
    }

    /**
     * @return the reason code passed to the constructor
     */
    public int getReasonCode() {
        return reason;
    }
}
