package jpl2;

import java.io.File;

import jpl2.common.Preference;
import jpl2.link.layers.SessionLayer;

public class Machine {

	public Machine(SessionLayer sessionLayer, Preference prefs) {
		throw new UnsupportedOperationException("[backup] issue");
	}

	public String getUIDString() {
		throw new UnsupportedOperationException("[backup] issue");
	}

	public File getBackupFolder() {
		throw new UnsupportedOperationException("[backup] issue");
	}

	public void setName(String name) {
		throw new UnsupportedOperationException("[backup] issue");
	}
}
