package jpl2.common.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jpl2.PsionLink;
import jpl2.common.WorkerThread;
import jpl2.link.PsionFile;

/** This implements a transferable instance which will actually
 *  get the data from the files on the organisers and store it
 *  in temporary files if requested. This is not a general
 *  purpose transferable in its own right.
 */

public class PsionFileListTransferable implements Transferable
{
	public static final DataFlavor FLAVOR = new DataFlavor(
	       new PsionFile[0].getClass(),
	       "application/x-java-serialized-object");

	private PsionFile[] files = null;

	public PsionFileListTransferable(PsionFile[] files)
	{
		// Copies the array so later changes to the caller's array do not change which files this
		// transfer carries.
		this.files = new PsionFile[files.length];
		System.arraycopy(files, 0, this.files, 0, files.length);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] {FLAVOR, DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		if (!FLAVOR.equals(flavor) && !DataFlavor.javaFileListFlavor.equals(flavor)
		    && !DataFlavor.stringFlavor.equals(flavor)) {
			return false;
		} else {
			return true;
		}
	}

	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		if (isDataFlavorSupported(flavor)) {
			if (FLAVOR.equals(flavor)) {
				return files;
			} else if (DataFlavor.javaFileListFlavor.equals(flavor)) {
				// A drop in another program gets copies downloaded through this program's link.
				File[] copies = download();
				return Arrays.asList(copies == null ? new File[0] : copies);
			} else if (DataFlavor.stringFlavor.equals(flavor)) {
				// The string flavour joins each file's toString with single spaces, so two files
				// give "A B" and an empty array gives an empty string.
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < files.length; i++) {
					if (i != 0) buffer.append(" ");
					buffer.append(files[i].toString());
				}
				return buffer.toString();
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}

	private int dropX;
	private int dropY;

	public void transferFiles(int x, int y, DropFileListener listener)
	{
		WorkerThread worker = PsionLink.getLink().getWorkerThread();
		// Stored in fields because the runnable reads them only when the worker thread runs it, so
		// a second call before then replaces the position and listener for both.
		dropX = x;
		dropY = y;
		dropListener = listener;
		worker.schedule(new Runnable()
		{
			public void run()
			{
				try {
					// The listener is told only when the download reports success; any exception
					// is printed and never reaches the caller.
					File[] filesArr = download();
					if (filesArr != null) {
						dropListener.drop(dropX, dropY, filesArr);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Downloads the files into the temporary folder: their copies there, or null if cancelled. */
	private File[] download() throws IOException
	{
		String fileSeperator = System.getProperty("file.separator", "/");
		String tempDir = System.getProperty("java.io.tmpdir",
						   fileSeperator + "tmp");
		if (!PsionLink.getLink().download(files, tempDir, false)) {
			return null;
		}
		File[] filesArr = new File[files.length];
		for (int i =0; i < filesArr.length; i++) {
			// Each local file is expected in the temp folder under its own name;
			// deleteOnExit removes these copies when the JVM exits.
			filesArr[i] = new File(tempDir, files[i].getName());
			filesArr[i].deleteOnExit();
		}
		return filesArr;
	}
	private DropFileListener dropListener = null;

}
