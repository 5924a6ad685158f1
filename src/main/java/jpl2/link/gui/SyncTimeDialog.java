/*
 * Asks the user to confirm, then sets the handheld's clock through the session's RPCS channel on
 * the worker thread.
 */
package jpl2.link.gui;

import java.awt.Frame;

import jpl2.PsionLink;
import jpl2.common.WorkerThread;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.layers.SessionLayer;

/**
 * Asks whether to set the handheld's clock to this computer's time, and does it on the worker.
 */
public class SyncTimeDialog {

    private Frame parent;
    private WorkerThread worker;
    private SessionLayer session;

    public SyncTimeDialog(Frame parent, WorkerThread worker, SessionLayer session) {
        this.parent = parent;
        this.worker = worker;
        this.session = session;
    }

    public void show() {
        // The query runs on the caller's thread; declining it schedules nothing.
        if (!JPLToolkit.getToolkit().doQueryDialog(parent, "@res:title:setClock", "@res:message:setClock"))
            return;
        worker.schedule(new Runnable() {
            public void run() {
                try {
                    session.getRPCSChannel().syncTime();
                } catch (Exception e) {
                    // Failures are reported here because the worker thread has no caller to throw
                    // to.
                    PsionLink.handleException(e, true);
                }
            }
        });
    }
}
