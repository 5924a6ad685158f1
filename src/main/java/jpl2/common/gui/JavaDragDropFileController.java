package jpl2.common.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import jpl2.link.PsionFile;

/**
 * This class makes components into places which can be the source and/or
 * the destination of a file drag and drop operation, using the java.awt.dnd API.
 *
 */
public class JavaDragDropFileController implements DragDropFileController, DropTargetListener, DragGestureListener, DragSourceListener {

	/**
	 * True while a drag started from this component is in progress. Drops onto the same component
	 * are then refused and not highlighted, so files cannot be dropped back onto their source.
	 */
	private boolean dragging=false;
	private DropFileListener dropListener=null;
	private DragFileListener dragListener=null;
	private DropTarget dropTarget=null;
	private DragGestureRecognizer dragRecog=null;
	private Component component=null;

	/**
	 * Install the supplied component so it can be used as a source and destination for file drags and drops.
	 * <p>This must be called before any other method in this interface is called.
	 * @param component the window or component which is to be able to use drag and drop file conveniently.
	 */
	public void install(Component component) {
		// This must run before any other method. Both the drop target and the drag recognizer
		// allow the copy action only.
		this.component=component;
		dropTarget=new DropTarget(component,DnDConstants.ACTION_COPY,this);
		DragSource source=DragSource.getDefaultDragSource();
		dragRecog=source.createDefaultDragGestureRecognizer(component,DnDConstants.ACTION_COPY,this);
	}

	/**
	 * Set the supplied object to be notified when drag gestures occur.
	 * @param listener the object to be notified when drags occur on the target component.
	 */
	public void addDragFileListener(DragFileListener listener) {
		// Only one listener is kept; a later call replaces the earlier one.
		dragListener=listener;
	}

	/**
	 * Set the supplied object to be notified when drops occur.
	 * @param listener the object to be notified when drops occur on the target component.
	 */
	public void addDropFileListener(DropFileListener listener) {
		dropListener=listener;
	}

	private void setDropHighlighted(boolean highlighted) {
		// A drop listener must have been added before any drag reaches the component.
		dropListener.setHighlighted(highlighted);
	}

	// Drop target interface.
	// This receives data when something is dropped onto this component.

	public void dragEnter(DropTargetDragEvent dtde) { setDropHighlighted(!dragging && (
		dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
		dtde.isDataFlavorSupported(PsionFileListTransferable.FLAVOR))); }

	public void dragExit(DropTargetEvent dte) { setDropHighlighted(false); }

	public synchronized void dragOver(DropTargetDragEvent dtde) { setDropHighlighted(!dragging && (
		dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
		dtde.isDataFlavorSupported(PsionFileListTransferable.FLAVOR))); }

	/**
	 * The standard file list is checked before the Psion list, so it is used when a transfer
	 * offers both.
	 */
	public synchronized void drop(DropTargetDropEvent dtde) {
		setDropHighlighted(false);
		if (dragging) {
			dtde.rejectDrop();
		} else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable trans=dtde.getTransferable();
			boolean success=false;
			try {
				List files=(List)trans.getTransferData(DataFlavor.javaFileListFlavor);
				Point location=dtde.getLocation();
				File fileArray[]=new File[files.size()];
				fileArray=(File[])files.toArray(fileArray);
				dropListener.drop(location.x,location.y,fileArray);
				success=true;
			} catch(UnsupportedFlavorException e) {
			} catch(IOException ioe) {
				// An I/O failure beeps, while an unsupported flavour fails silently. Both end with
				// dropComplete(false).
				Toolkit.getDefaultToolkit().beep();
			}
			dtde.dropComplete(success);
		} else if (dtde.isDataFlavorSupported(PsionFileListTransferable.FLAVOR)) {
			dtde.acceptDrop(DnDConstants.ACTION_COPY);
			Transferable trans=dtde.getTransferable();
			boolean success=false;
			Point location=dtde.getLocation();
			try {
				// The Psion files are handed to the transferable, which passes them with the drop
				// location to the drop listener.
				PsionFileListTransferable psiTrans=new PsionFileListTransferable((PsionFile[])trans.getTransferData(PsionFileListTransferable.FLAVOR));
				psiTrans.transferFiles(location.x,location.y,dropListener);
				success=true;
			} catch(UnsupportedFlavorException e) {
			} catch(IOException ioe) {
				Toolkit.getDefaultToolkit().beep();
			}
			dtde.dropComplete(success);
		} else {
			dtde.rejectDrop();
		}
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {}

	// DragGestureListener interface

	public synchronized void dragGestureRecognized(DragGestureEvent dge) {
		if (dragListener!=null) {
			Point pt=dge.getDragOrigin();
			if (dragListener.dragStarted(pt.x,pt.y)) {
				DragSource source=DragSource.getDefaultDragSource();
				Transferable trans=dragListener.getTransferableDragData();
				BufferedImage image=dragListener.getDragImage();
				// The negative half-size offset centres the image under the cursor: a 32x16 image
				// gives (-16,-8). getDragImage must return an image here.
				source.startDrag(dge,null,image,new Point(-image.getWidth()/2,-image.getHeight()/2),trans,this);
				dragging=true;
			}
		}
	}

	// DragSourceListener interface

	public void dragEnter(DragSourceDragEvent dsde) {}
	public void dragExit(DragSourceEvent dse) {}
	public void dragOver(DragSourceDragEvent dsde) {}
	public void dropActionChanged(DragSourceDragEvent dsde) {}

	/**
	 * dragging is cleared whether or not the drop succeeded, so this component accepts drops
	 * again.
	 */
	public synchronized void dragDropEnd(DragSourceDropEvent dsde) {
		try {
			dsde.getDropSuccess();
		} catch(Exception e) {
			e.printStackTrace();
		}
		dragging=false;
	}
}
