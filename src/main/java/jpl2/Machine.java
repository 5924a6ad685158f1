package jpl2;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import jpl2.common.Preference;
import jpl2.link.channels.RPCSChannel;
import jpl2.link.layers.SessionLayer;

/**
 * The connected handheld as the backup knows it: its UID, the name the user gave it and its
 * backup folder.
 */
public class Machine {

	private static final String NAME_KEY = "machineName-";

	private SessionLayer sessionLayer;
	private Preference prefs;

	public Machine(SessionLayer sessionLayer, Preference prefs) {
		this.sessionLayer = sessionLayer;
		this.prefs = prefs;
	}

	public String getUIDString() {
		RPCSChannel rpcs = sessionLayer.getRPCSChannel();
		long uid = rpcs.getMachineUID();
		if (uid == 0) {
			try {
				rpcs.getMachineInfo();
			} catch (IOException e) {
				e.printStackTrace();
			}
			uid = rpcs.getMachineUID();
		}
		return String.format("%016X", uid);
	}

	/** The folder of this handheld's backups, or null while it has no name. */
	public File getBackupFolder() {
		String name = prefs.getPreference(NAME_KEY + getUIDString(), null);
		if (name == null)
			return null;
		String root = prefs.getPreference("backupFolder",
				new File(System.getProperty("user.home"), "PsionBackups").getPath());
		File folder = new File(root, name);
		folder.mkdirs();
		return folder;
	}

	/** Names this handheld; a name another handheld has is refused. */
	public void setName(String name) {
		String key = NAME_KEY + getUIDString();
		for (Enumeration<?> e = prefs.getPreferenceKeys(); e.hasMoreElements();) {
			String other = (String) e.nextElement();
			if (other.startsWith(NAME_KEY) && !other.equals(key)
					&& name.equalsIgnoreCase(prefs.getPreference(other, null)))
				throw new IllegalArgumentException(name);
		}
		prefs.setPreference(key, name);
	}
}
