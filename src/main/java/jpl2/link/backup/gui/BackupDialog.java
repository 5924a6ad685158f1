package jpl2.link.backup.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import jpl2.PsionLink;
import jpl2.common.Preference;
import jpl2.common.WorkerThread;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.Drive;
import jpl2.link.backup.PsionBackup;

/**
 * <code>BackupDialog</code> manages a <code>Dialog</code> that lets the user
 * choose which of their Psion's drives should be backed up.
 */
public class BackupDialog {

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

    /** The GUI that is associated with this backup. */
    private Dialog dialog = null;

    /** The frame that the dialog sits on. */
    private Frame parentFrame = null;

    /** Check boxes for selecting drives to back up. */
    private Component[] backupDriveChecks = null;

    /** Check boxes for selecting incremental backups. */
    private Component[] incrementalBackupChecks = null;

    /** Check box for selecting whether to close open files. */
    private Component closeOpenFilesCheck = null;

    /** Check box for selecting whether to open closed files afterwards. */
    private Component openClosedFilesCheck = null;

    /** Stores which files were closed by close-open-files. */
    private Properties closedFiles = null;


    ////////////////////////////////////////////////////////////////
    //
    // Constructor, initialisation, and teardown
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Creates a new BackupDialog and associates it with the given
     * <code>worker</code>.
     *
     * @param frame   The frame that the BackupDialog should sit on.
     * @param worker  The work will be performed in the WorkerThread.
     * @param drives  The drives on the remote device.
     * @param backup  The PsionBackup that will do the work.
     */
    public BackupDialog(Frame frame, WorkerThread worker,
                        Drive[]  drives,     PsionBackup backup) {
        this.backup    = backup;
        this.drives    = drives;
        this.worker    = worker;
        this.parentFrame = frame;

        // The check boxes must exist before initFromPrefs sets their states, so the GUI is built
        // first.
        initGUI(frame);
        initFromPrefs();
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
            frame, "@res:title:backupDialog", false);

        // The top section: drive selection.
        Container mainPanel = tk.makeGroupPanel("@res:label:backupGroup");
        // One row per drive, plus one final row for the close/open files panel.
        mainPanel.setLayout(new GridLayout(this.drives.length + 1, 1));
        this.backupDriveChecks      = new Component[this.drives.length];
        this.incrementalBackupChecks = new Component[this.drives.length];
        for (int i = 0; i < this.drives.length; ++i) {
            Drive drive = this.drives[i];

            // The loop index is not captured, so the listener finds its row by comparing the event
            // source to each drive check box. It then enables that row's incremental check box
            // only while the drive is selected.
            ItemListener backupCheckListener = new ItemListener() {
                    public void itemStateChanged(ItemEvent ie) {
                        boolean enable = (ie.getStateChange() ==
                                          ItemEvent.SELECTED);
                        Object item = ie.getItem();
                        for (int n = 0; n < backupDriveChecks.length; ++n) {
                            if (backupDriveChecks[n] == item) {
                                // Both arrays are filled by the end of the loop, before the dialog
                                // is shown, so index n is valid for either array when an event
                                // arrives.
                                incrementalBackupChecks[n].setEnabled(
                                    enable);
                            }
                        }
                    }
                };
            Component backupDriveCheck =
                tk.makeCheckBox("@res:checkbox:backupDrive",
                                backupCheckListener);

            Component incrementalBackupCheck = 
                tk.makeCheckBox("@res:checkbox:incrementalBackup",
                                null);

            this.backupDriveChecks[i]      = backupDriveCheck;
            this.incrementalBackupChecks[i] = incrementalBackupCheck;

            Container drivePanel = tk.makeGroupPanel(drive.toString());
            drivePanel.add(backupDriveCheck);
            drivePanel.add(incrementalBackupCheck);

            mainPanel.add(drivePanel);
        }

        // Close and open files selection.
        ItemListener filesCheckListener = new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    boolean enable = (ie.getStateChange() ==
                                      ItemEvent.SELECTED);
                    
                    // Reopening closed files only makes sense if files are closed first, so this
                    // option follows the close-open-files box.
                    BackupDialog.this.openClosedFilesCheck.setEnabled(enable);
                }
            };
        this.closeOpenFilesCheck =
            tk.makeCheckBox("@res:checkbox:closeOpenFiles",
                            filesCheckListener);
        this.openClosedFilesCheck =
            tk.makeCheckBox("@res:checkbox:openClosedFiles",
                            null);
        Container filesPanel = tk.makePanel();
        filesPanel.setLayout(new GridLayout(2, 1));
        filesPanel.add(this.closeOpenFilesCheck);
        filesPanel.add(this.openClosedFilesCheck);
        mainPanel.add(filesPanel);

        tk.add(this.dialog, mainPanel, BorderLayout.CENTER);

        // The bottom sections: user actions.
        Container buttonPanel = tk.makePanel();

        ActionListener buttonListener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    String action = ae.getActionCommand();

                    // Any command other than "backup" disposes the dialog without backing up.
                    // Preferences are saved only after a backup run, so cancelling keeps the
                    // previously saved options.
                    if (action.equals("backup")) {
                        BackupDialog.this.doBackup();
                    } else {
                        BackupDialog.this.dialog.dispose();
                    }
                }
            };
        Component backupButton =
            tk.makeButton("@res:button:backup", "backup",
                          buttonListener);
        Component cancelButton =
            tk.makeButton("@res:button:cancel", "cancel",
                          buttonListener);

        // Cancel is added before Backup, so Backup ends up last in the button row.
        buttonPanel.add(cancelButton);
        buttonPanel.add(backupButton);

        tk.add(this.dialog, buttonPanel, BorderLayout.SOUTH);

        tk.setDefaultButton(this.dialog, backupButton);
        tk.setCancelButton (this.dialog, cancelButton);
    }

    /**
     * Gets the dialog ready to interact with the user by setting the
     * options in the dialog according to saved preferences.
     */
    private void initFromPrefs() {
        JPLToolkit  tk = JPLToolkit.getToolkit();
        Preference prefs = JPLToolkit.getPreferences();

        for (int i = 0; i < this.drives.length; ++i) {
            Drive drive = this.drives[i];

            char driveLetter = drive.getDriveLetter();

            // Keys are per drive letter, e.g. "backupDrive-C". Every drive defaults to selected
            // except 'Z'. Incremental backup defaults to on for every drive.
            boolean backupDrive = prefs.getPreference(
                "backupDrive-" + driveLetter, (driveLetter != 'Z'));
            boolean incrementalBackup = prefs.getPreference(
                "incrementalBackup-" + driveLetter, true);

            tk.setCheckBoxState(this.backupDriveChecks[i], backupDrive);
            tk.setCheckBoxState(this.incrementalBackupChecks[i],
                                incrementalBackup);
            // This matches the check box listener, so the initial enabled state is correct without
            // relying on setting the state to fire an item event.
            this.incrementalBackupChecks[i].setEnabled(backupDrive);
        }

        boolean closeOpenFiles = prefs.getPreference("closeOpenFiles", false);
        boolean openClosedFiles = prefs.getPreference("openClosedFiles", true);
        tk.setCheckBoxState(this.closeOpenFilesCheck, closeOpenFiles);
        tk.setCheckBoxState(this.openClosedFilesCheck, openClosedFiles);
        // Same rule as the files listener: reopening is available only when closing is selected.
        this.openClosedFilesCheck.setEnabled(closeOpenFiles);
    }

    /**
     * Saves preferences that are selected via this dialog.
     */
    private void savePrefs() {
        JPLToolkit  tk = JPLToolkit.getToolkit();
        Preference prefs = JPLToolkit.getPreferences();
        
        for (int i = 0; i < this.drives.length; ++i) {
            Drive drive = this.drives[i];
            char driveLetter = drive.getDriveLetter();

            // Preferences are keyed by drive letter rather than array index, so saved choices
            // still apply if the drives are listed in a different order.
            prefs.setPreference("backupDrive-" + driveLetter,
                                backupDrive(i));
            prefs.setPreference("incrementalBackup-" + driveLetter,
                                isIncrementalBackup(i));
        }

        prefs.setPreference("closeOpenFiles", 
                            tk.getCheckBoxState(this.closeOpenFilesCheck));
        prefs.setPreference("openClosedFiles",
                            tk.getCheckBoxState(this.openClosedFilesCheck));
    }



    ////////////////////////////////////////////////////////////////
    //
    // Accessor methods
    //
    ////////////////////////////////////////////////////////////////

    /**
     * Determines whether open files on the remote device should be
     * closed before continuing.
     *
     * @return <code>true</code> if open files should be closed,
     *         <code>false</code> otherwise.
     */
    private boolean closeOpenFiles() {
        return JPLToolkit.getToolkit().getCheckBoxState(
            this.closeOpenFilesCheck);
    }

    /**
     * Returns whether files on the remote device that were closed
     * should be re-opened.
     *
     * @return <code>true</code> if closed files should be re-opened,
     *         <code>false</code> otherwise.
     */
    private boolean openClosedFiles() {
        return JPLToolkit.getToolkit().getCheckBoxState(
            this.openClosedFilesCheck);
    }

    /**
     * Determines whether the given drive should be backed up.
     *
     * @param i  An index into the <code>drives</code> array.
     * @return <code>true</code> if the drive is to be backed up,
     *         <code>false</code> otherwise.
     */
    private boolean backupDrive(int i) {
        return JPLToolkit.getToolkit().getCheckBoxState(
            this.backupDriveChecks[i]);
    }

    /**
     * Determines whether the given drive should be incrementally
     * backed up, if possible.
     *
     * @param i  An index into the <code>drives</code> array.
     * @return <code>true</code> if the drive should be incrementally
     *         backed up if possible,
     *         <code>false</code> otherwise.
     */
    private boolean isIncrementalBackup(int i) {
        return JPLToolkit.getToolkit().getCheckBoxState(
            this.incrementalBackupChecks[i]);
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
     * Optionally closes any open files before a backup.
     */
    private void closeFiles() throws IOException {
        // When closing is not selected, closedFiles is left as it was and nothing on the device is
        // touched.
        if (closeOpenFiles()) {
            Vector backupDrives = new Vector();
            for (int i = 0; i < this.drives.length; ++i) {
                if (backupDrive(i)) {
                    backupDrives.addElement(this.drives[i]);
                }
            }
            // Only drives selected for backup are passed on. If none are selected, the array is
            // empty.
            Drive[] backupArray = new Drive[backupDrives.size()];
            backupDrives.copyInto(backupArray);

            // The returned set is kept so that openFiles can reopen exactly these files after the
            // backup.
            this.closedFiles = this.backup.closeOpenFiles(backupArray);
        } else {
            return;
        }
    }

    /**
     * Optionally opens any closed files after a backup.
     */
    private void openFiles() throws IOException {
        // closedFiles is null when closing was not done, so there is nothing to reopen. It is
        // cleared afterwards so a later run cannot reopen a stale set.
        if (openClosedFiles() && this.closedFiles != null) {
            this.backup.openClosedFiles(this.closedFiles);
        }
        this.closedFiles = null;
    }

    /**
     * Perfoms a backup with the options specified in the dialog.
     */
    private void doBackup() {
        // This runs on the calling thread before the work is queued. The dialog is disabled so
        // that a second press of Backup cannot schedule another run.
        this.backup.startBackups(this.parentFrame);
        this.dialog.setEnabled(false);
        this.worker.schedule(new Runnable() {
                public void run() {
                    // Try and get the backup folder.
                    try {
                        // A null folder skips all backup work. The dialog is still closed and the
                        // preferences still saved.
                        File backupFolder = backup.getBackupFolder();
                        if (backupFolder != null) {
                            closeFiles();
                            for (int i = 0; i < drives.length; ++i) {
                                // Cancellation is checked before each drive, so it stops the
                                // drives that remain but not the one in progress.
                                if (backupDrive(i) &&
                                    !backup.isCancelled()) {
                                    // The last argument is the inverse of the incremental choice:
                                    // an unchecked incremental box asks for a full backup.
                                    backup.doBackup(
                                        backupFolder, 
                                        drives[i],
                                        !isIncrementalBackup(i));
                                }
                            }
                            // If any earlier step throws, finished is skipped; the catch below
                            // still reopens the files closed for the backup.
                            openFiles();
                            backup.finished();
                        }
                    } catch (IOException ioe) {
                        PsionLink.handleException(ioe, true);
                        try {
                            openFiles();
                        } catch (IOException e) {
                            PsionLink.handleException(e, true);
                        }
                    }

                    // Dispose of the dialog.
                    backup.close();
                    // close and dispose run whether the backup succeeded, failed or was skipped.
                    // The check box states are read for savePrefs after dispose, on the worker
                    // thread.
                    dialog.dispose();

                    // Save the options set in the dialog.
                    savePrefs();
                }
                            
            });
    }
}
