package jpl2.documents.sections;

import java.awt.Color;
import java.io.IOException;

import jpl2.common.Data;

public class CharacterLayoutList {

	public CharacterLayoutList() {
	}

	public CharacterLayoutList(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void toData(Data data) throws IOException {
		throw new UnsupportedOperationException("[word] issue");
	}

	public String getFontName() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setFontName(String name) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setFontCode(int code) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public int getTextSize() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setTextSize(int size) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Color getColor() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setColor(Color color) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Boolean getBold() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setBold(Boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Boolean getItalic() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setItalic(Boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Boolean getUnderline() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setUnderline(Boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Boolean getStrikethru() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setStrikethru(Boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Boolean getSubscript() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setSubscript(Boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}

	public Boolean getSuperscript() {
		throw new UnsupportedOperationException("[word] issue");
	}

	public void setSuperscript(Boolean value) {
		throw new UnsupportedOperationException("[word] issue");
	}
}
