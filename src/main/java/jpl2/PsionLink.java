package jpl2;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import jpl2.common.WorkerThread;
import jpl2.link.PsionFile;
import jpl2.link.layers.SessionLayer;

public class PsionLink {

	public static boolean DEBUG = false;

	public static PsionLink getLink() {
		throw new UnsupportedOperationException("[main] issue");
	}

	public static Frame getMainFrame() {
		throw new UnsupportedOperationException("[main] issue");
	}

	public static void handleException(Exception e, boolean show) {
		throw new UnsupportedOperationException("[main] issue");
	}

	public static void showStatus(String text) {
		throw new UnsupportedOperationException("[main] issue");
	}

	public WorkerThread getWorkerThread() {
		throw new UnsupportedOperationException("[main] issue");
	}

	public boolean isConnected() {
		throw new UnsupportedOperationException("[main] issue");
	}

	public PsionFile[] getSelectedFiles() {
		throw new UnsupportedOperationException("[main] issue");
	}

	public void upload(File[] files) throws IOException {
		throw new UnsupportedOperationException("[main] issue");
	}

	public boolean download(PsionFile[] files, String dir, boolean checkOverwrite) throws IOException {
		throw new UnsupportedOperationException("[main] issue");
	}

	public SessionLayer getSessionLayer() {
		throw new UnsupportedOperationException("[main] issue");
	}
}
