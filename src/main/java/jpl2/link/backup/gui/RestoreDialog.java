package jpl2.link.backup.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import jpl2.PsionLink;
import jpl2.common.Resources;
import jpl2.common.WorkerThread;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.Drive;
import jpl2.link.backup.PsionBackup;

/**
 * <code>RestoreDialog</code> manages a <code>Dialog</code> that lets the user
 * restore a previous backup to their Psion.
 */
public class RestoreDialog {

    ////////////////////////////////////////////////////////////////
    //
    // Private members
    //
    ////////////////////////////////////////////////////////////////

    /** The PsionBackup that will do the work. */
    private PsionBackup backup = null;

    /** The drives that are attached to the remote device. */
    private Drive[] drives = null;

    /** The worker thread for performing background work. */
    private WorkerThread worker = null;

    /** The GUI that is associated with this restore. */
    private Dialog dialog = null;

    /** The frame that the dialog sits on. */
    private Frame parentFrame = null;

    /** Check boxes for selecting drives to restore. */
    private Component[] restoreDriveChecks = null;

    /** Labels for specifying the archive file to restore from. */
    private Component[] archiveFileLabels = null;

    /** Browse buttons for selecting the archive file. */
    private Component[] browseFileButtons = null;

    /** The actual archive file for each drive. */
    private File[] archiveFiles = null;


    ////////////////////////////////////////////////////////////////
    //
    // Constructor, initialisation, and teardown
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Creates a new RestoreDialog and associates it with the given
     * <code>worker</code>.
     *
     * @param frame   The frame that the RestoreDialog should sit on.
     * @param worker  The work will be performed in the WorkerThread.
     * @param drives  The drives on the remote device.
     * @param backup  The PsionBackup that will do the work.
     */
    public RestoreDialog(Frame frame, WorkerThread worker,
                         Drive[]  drives,     PsionBackup backup) {
        this.backup    = backup;
        this.drives    = drives;
        this.worker    = worker;
        this.parentFrame = frame;

        // This dialog reads and saves no preferences. Its initial choices come only from the last
        // backup of each drive.
        initGUI(frame);
    }

    /**
     * Creates the GUI for the dialog.
     *
     * @param frame   The frame that owns the dialog.
     */
    private void initGUI(Frame frame) {
        JPLToolkit  tk = JPLToolkit.getToolkit();
        JPLToolkit.getPreferences();

        // Create the dialog.
        this.dialog = tk.makeDialog(
            frame, "@res:title:restoreDialog", false);

        // The top section: drive selection.
        Container mainPanel = tk.makeGroupPanel("@res:label:restoreGroup");
        // One row per drive. Unlike the backup dialog, there is no extra options row.
        mainPanel.setLayout(new GridLayout(this.drives.length, 1));
        this.restoreDriveChecks = new Component[this.drives.length];
        this.archiveFileLabels  = new Component[this.drives.length];
        this.browseFileButtons  = new Component[this.drives.length];
        this.archiveFiles       = new File[this.drives.length];

        for (int i = 0; i < this.drives.length; ++i) {
            Drive drive = this.drives[i];

            // The loop index is not captured, so the listener finds its row by comparing the event
            // source with each browse button.
            ActionListener browseListener = new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        final Object src = ae.getSource();
                        for (int n = 0; n < browseFileButtons.length; ++n) {
                            if (src == browseFileButtons[n]) {
                                browseArchive(n);
                            }
                        }
                    }
                };
            Component restoreDriveCheck =
                tk.makeCheckBox("@res:checkbox:restoreDrive", null);

            Component archiveFileLabel =
                tk.makeLabel("");

            Component browseButton =
                tk.makeButton("@res:button:browse", "browse",
                              browseListener);

            this.restoreDriveChecks[i] = restoreDriveCheck;
            this.archiveFileLabels[i]  = archiveFileLabel;
            this.browseFileButtons[i]  = browseButton;

            // setArchiveFile uses this row's check box and label, so it must run after they are
            // stored in the arrays above.
            File archiveFile = this.backup.getLastBackup(drive);
            setArchiveFile(archiveFile, i);

            Container drivePanel = tk.makeGroupPanel(drive.toString());
            drivePanel.add(restoreDriveCheck);
            drivePanel.add(archiveFileLabel);
            drivePanel.add(browseButton);

            mainPanel.add(drivePanel);
        }

        tk.add(this.dialog, mainPanel, BorderLayout.CENTER);

        // The bottom sections: user actions.
        Container buttonPanel = tk.makePanel();

        ActionListener buttonListener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    String action = ae.getActionCommand();

                    if (action.equals("restore")) {
                        RestoreDialog.this.doRestore();
                    } else {
                        RestoreDialog.this.dialog.dispose();
                    }
                }
            };
        Component restoreButton =
            tk.makeButton("@res:button:restore", "restore",
                          buttonListener);
        Component cancelButton =
            tk.makeButton("@res:button:cancel", "cancel",
                          buttonListener);

        buttonPanel.add(cancelButton);
        buttonPanel.add(restoreButton);

        tk.add(this.dialog, buttonPanel, BorderLayout.SOUTH);

        tk.setDefaultButton(this.dialog, restoreButton);
        tk.setCancelButton (this.dialog, cancelButton);
    }

    /**
     * Sets the given <code>file</code> to be the archive file for
     * the given drive <code>i</code>, if <code>file</code> exists.
     * If <code>file</code> does not exist, it indicates this in the
     * label.
     *
     * @param file   The archive file to use.
     * @param i      An index into <code>drives</code>.
     */
    private void setArchiveFile(File file, int i) {
        JPLToolkit tk = JPLToolkit.getToolkit();
        // A null or missing file disables and unchecks the drive, so that drive cannot be chosen
        // for restore. The browse button stays enabled so the user can pick another file.
        boolean disable = (file == null || !file.exists());
        this.restoreDriveChecks[i].setEnabled(!disable);
        tk.setCheckBoxState(this.restoreDriveChecks[i],
                            !disable);
        this.archiveFileLabels[i].setEnabled(!disable);
        if (disable) {
            tk.setText(this.archiveFileLabels[i],
                       Resources.translate("@res:label:noArchive"));
        } else {
            tk.setText(this.archiveFileLabels[i],
                       file.getName());
        }
        // archiveFiles[i] is non-null only for a file that existed when it was set.
        this.archiveFiles[i] = (disable ? null : file);
    }

    /**
     * Changes the archive file to be restored from.
     *
     * @param i  An index into the <code>drives</code> array.
     */
    private void browseArchive(int i) {
        final JPLToolkit tk = JPLToolkit.getToolkit();

        final File archiveFile =
            tk.chooseOpenFile(
                this.parentFrame,
                Resources.translate("@res:title:chooseBackupArchive"));
        // A null result, from closing the chooser, keeps the previous choice. A chosen file that
        // does not exist disables the drive as above.
        if (archiveFile != null) {
            setArchiveFile(archiveFile, i);
        }
    }


    ////////////////////////////////////////////////////////////////
    //
    // Accessor methods
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Determines whether the given drive should be restored.
     *
     * @param i  An index into the <code>drives</code> array.
     * @return <code>true</code> if the drive is to be restored,
     *         <code>false</code> otherwise.
     */
    private boolean restoreDrive(int i) {
        return JPLToolkit.getToolkit().getCheckBoxState(
            this.restoreDriveChecks[i]);
    }



    ////////////////////////////////////////////////////////////////
    //
    // GUI-related actions
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Makes the dialog visible to the user.
     */
    public void show() {
        this.dialog.pack();
        JPLToolkit.getToolkit().centreWindow(this.parentFrame, this.dialog);
        this.dialog.show();
    }



    ////////////////////////////////////////////////////////////////
    //
    // Actions
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Restores the data from the backups to the remote device.
     */
    private void doRestore() {
        JPLToolkit tk = JPLToolkit.getToolkit();

        // Ensure the user REALLY wants to do this, first.
        if (tk.doQueryDialog(this.parentFrame,
                             "@res:title:restoreFromBackups",
                             "@res:message:restoreFromBackups.")) {
            this.worker.schedule(new Runnable() {
                    public void run() {
                        // Unlike backup, the dialog stays enabled while the restore runs on the
                        // worker thread.
                        backup.startRestore(parentFrame);

                        try {
                            // Open files on every drive are closed, not only those chosen for
                            // restore. The returned set is not kept, so nothing is reopened
                            // afterwards.
                            backup.closeOpenFiles(drives);

                            for (int i = 0; i < drives.length; ++i) {
                                Drive drive = drives[i];
                                // A selected check box implies archiveFiles[i] is set, because
                                // setArchiveFile unchecks and disables the box otherwise.
                                // Cancellation is checked before each drive.
                                if (restoreDrive(i) &&
                                    !backup.isCancelled()) {
                                    File file = archiveFiles[i];
                                    backup.restoreDrive(drive, file);
                                }
                            }

                            // restoreFinished is skipped if any drive throws. close and the
                            // dispose below always run.
                            backup.restoreFinished();
                        } catch (IOException ioe) {
                            PsionLink.handleException(ioe, true);
                        }

                        backup.close();

                        // Dispose of the dialog.
                        dialog.dispose();
                    }
                });
        }
    }

}
