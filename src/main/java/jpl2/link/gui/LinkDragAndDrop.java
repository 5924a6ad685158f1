/*
 * Connects the browser pane to drag and drop. Desktop files dropped on it are uploaded to the
 * device, and dragging selected icons out offers the link's selected files. A controller from
 * JPLToolkit is created, this object is registered as both drop and drag listener, and the
 * controller is then installed on the pane. Drops, highlighting and drag starts are all refused
 * while the link is disconnected. dragStarted captures the image that getDragImage later returns.
 */
package jpl2.link.gui;

import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;

import jpl2.PsionLink;
import jpl2.common.WorkerThread;
import jpl2.common.gui.DragDropFileController;
import jpl2.common.gui.DragFileListener;
import jpl2.common.gui.DropFileListener;
import jpl2.common.gui.JPLToolkit;
import jpl2.common.gui.PsionFileListTransferable;

public class LinkDragAndDrop implements DropFileListener,DragFileListener {

	private PsionLink link=null;
	private PsionBrowserPane browserPane=null;


	private DragDropFileController dndController=null;


	/************************************************************
	* LinkDragAndDrop
	***********************************************************/
	public LinkDragAndDrop(PsionLink link, PsionBrowserPane browserPane) {

		dndController=JPLToolkit.newDragDropFileController();
		dndController.addDropFileListener(this);
		dndController.addDragFileListener(this);
		// Listeners are registered before the controller is installed on the pane.
		install(link, browserPane);
	}

	/************************************************************
	* install
	***********************************************************/
	private void install(PsionLink link, PsionBrowserPane browserPane) {
		this.link=link;
		this.browserPane=browserPane;
		dndController.install(browserPane);

	}




	/************************************************************
	* drop
	***********************************************************/
	public void drop(int x, int y, File[] files) {
		// Drops are ignored while disconnected.
		if (!link.isConnected()) return;

		if (files==null) return;
		// The upload runs on the link's worker thread rather than the caller's thread. Its
		// exceptions are passed to PsionLink.handleException.
		WorkerThread worker=link.getWorkerThread();
		// Each scheduled upload keeps its own drop's list, so a second drop before the worker runs
		// is uploaded after the first.
		worker.schedule(new Runnable() {
	    	public void run() {
	    		try {
	    			link.upload(files);
	    		} catch (Exception e) {
	    			PsionLink.handleException(e,true);
	    		}
   		}});
	}

	/************************************************************
	* setHighlighted
	***********************************************************/
	public void setHighlighted(boolean state) {
		// The pane highlights only when a drag is over it and the link is connected.
		browserPane.setDragSelected(state && link.isConnected());
	}


	/*************************************************************
	* Drag Stuff
	*************************************************************/
	private BufferedImage image=null;



	public boolean dragStarted(int x, int y) {
		if (!link.isConnected()) return false;


		// A drag needs a non-empty selection and the pointer on an icon that is itself selected.
		if (link.getSelectedFiles().length==0) return false;

		FileIcon icon=browserPane.getIconUnder(x,y);
		if (icon!=null && icon.isSelected()) {
			// ARGB keeps the unpainted parts of the cell transparent. The icon is painted at 0,0
			// with the name-only label and a null observer.
			BufferedImage image=new BufferedImage(FileIcon.size.width,
											   FileIcon.size.height,
											   BufferedImage.TYPE_INT_ARGB);
			icon.paint(image.getGraphics(),0,0,null);

			// Kept until the next successful drag start; getDragImage returns null before the
			// first one.
			this.image=image;



			return true;
		}

		return false;
	}

	public BufferedImage getDragImage() {
		return image;
	}

	public Transferable getTransferableDragData() {
		// Built from the selection at the moment of the call, not the one at drag start.
		return new PsionFileListTransferable(link.getSelectedFiles());
	}

}
