/*
 * Reads and writes one section made of an application UID as an int followed by a name as a
 * special string. The reading constructor and toData use the same order, so a section read from a
 * document is written back field for field.
 */
package jpl2.documents.sections;

import java.io.IOException;

import jpl2.common.Data;

/**
 * The application ID section: the UID and name of the application that owns the document.
 */
public class AppIDSection implements Section {
	public static final int ID = 0x10000089;

	private int appUid;
	private String appName = "";

	public AppIDSection() {
	}

	public AppIDSection(Data data) throws IOException {
		appUid = data.readInt();
		appName = data.readSpecialString();
	}

	public AppIDSection(int appUid, String appName) {
		this.appUid = appUid;
		this.appName = appName;
	}

	public int getAppUid() {
		return appUid;
	}

	public void setAppUid(int appUid) {
		this.appUid = appUid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public int getId() {
		return ID;
	}

	public void toData(Data data) throws IOException {
		data.writeInt(appUid);
		data.writeSpecialString(appName);
	}
}
