package jpl2.documents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import jpl2.PsionLink;
import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.documents.sections.AppIDSection;
import jpl2.documents.sections.PageLayoutSection;
import jpl2.documents.sections.RecordSection;
import jpl2.documents.sections.Section;
import jpl2.documents.sections.SketchSection;
import jpl2.documents.sections.TextLayoutSection;
import jpl2.documents.sections.TextSection;
import jpl2.documents.sections.WordStatusSection;
import jpl2.documents.sections.WordStylesSection;
import jpl2.documents.sections.WorkbookSection;

/**
 * Parent for all Section Documents. Included here are methods for reading in a
 * Section document and gaining access to the Section objects.
 *
 */
public abstract class SectionDocument extends StandardPsionDocument {
  private boolean  tableAtFront = false;
  
  private Hashtable<Integer, Section>    sections;

  /**
   * Create a new Section Document using the given data as the source for the Section object and using <code>cmp</code> as a type to
   * compare. 	
   *
   * 
   * @param      data
   * @param      cmp
   * @exception  IOException
   */
  public SectionDocument(Data data, DocType cmp) throws IOException {
    super(data, cmp);	// Read first UID etc
    if (!cmp.isSectionDocument()) {
      throw new IOException(
          Resources.translate("@res:exception:Trying_to_read_something_that_is_not_a_Section_document"));
    }

    readSections(data);	// Read in Section table and Sections
  }
  
  public SectionDocument(DocType type) {
	  super(type);
  }

  /**
   * Get the <code>AppIDSection</code> section object from the internal Section table. 
   *
   * 
   * @return     The AppIDSection section object 
   */
  public AppIDSection getAppIDSection() {
    return (AppIDSection) findSectionFromID(AppIDSection.ID);
  }
  
  public void setAppIDSection(AppIDSection sec) {
	  storeSection(AppIDSection.ID, sec);
  }

  /**
   * Get all the Section objects stored in the internal Section table. 
   *
   * 
   * @return     An array of Sections
   */
  public Section[] getSections() {
    Enumeration<Section>     valuesEnum = sections.elements();
    List<Section>            values     = new ArrayList<Section>();

    // Copy the Enumeration into a list
    while (valuesEnum.hasMoreElements()) {
      values.add(valuesEnum.nextElement());	
    }
    
    return values.toArray(new Section[values.size()]);    
  }
  
  public void setSections(Section[] secs) {
	  for (int i = 0; i < secs.length; i++) {
		  Section sec = secs[i];
		  storeSection(sec.getId(),sec);
	  }
  }

  /**
   * Does the document have a section of <code>id</code> in its Section table. 
   *
   * 
   * @param      id
   * @return     True if the section of type <code>id</code> exists.
   */
  public boolean hasSection(int id) {
    if (findSectionFromID(id) != null) return true;
    return false;
  }

  /**
   * Find the Section object from the Section table using a section ID. 
   *
   * 
   * @param      id
   * @return     A Section if one is found with the ID <code>id</code>
   */
  public Section findSectionFromID(int id) {
    if (sections == null) return null;
    return sections.get(new Integer(id));
  }

  /**
   * Store a section into the internal section table. 
   *
   * 
   * @param      id
   * @param      section
   */
  protected void storeSection(int id, Section section) {
    if (sections == null) sections = new Hashtable<Integer, Section>();

    sections.put(new Integer(id), section);
  }

  /**
   * Read the internal section table and store it as a Section objects. 
   *
   * 
   * @param      d
   * @exception  IOException
   */
  protected void readSections(Data d) throws IOException {
    int sectionTableOffset = d.readInt();
    d.setOffset(sectionTableOffset);

    // Read the Section table
    int len = d.readUnsignedByte() / 2;
    for (int i = 0; i < len; i++) {
      int id            = d.readInt();
      int sectionOffset = d.readInt();
      int offset        = d.getOffset();

      // Read the Section
      d.setOffset(sectionOffset);

      switch (id) {
        case RecordSection.ID:
          storeSection(id, new RecordSection(d));
          break;

        case SketchSection.ID:
          storeSection(id, new SketchSection(d));
          break;

        case AppIDSection.ID:
          storeSection(id, new AppIDSection(d));
          break;

        case WordStylesSection.ID:
          storeSection(id, new WordStylesSection(d));
          break;

        case PageLayoutSection.ID:
          storeSection(id, new PageLayoutSection(d));
          break;

        case TextSection.ID:
          storeSection(id, new TextSection(d));
          break;

        case WorkbookSection.ID:
          storeSection(id, new WorkbookSection(d));
          break;

        case TextLayoutSection.ID:
          storeSection(id, new TextLayoutSection(d));
          break;

        case WordStatusSection.ID:
          storeSection(id, new WordStatusSection(d));
          break;

        default:
          if (PsionLink.DEBUG) System.err
              .println("Unexpected Section " + Integer.toHexString(id) + " in " + this.getClass().getName() + " ignoring it");
          break;
      }

      d.setOffset(offset);
    }
  }
  
  protected void sectionsToData(Data d, boolean isFirst) throws IOException {
    int offset = d.getOffset();
    d.skipBytes(4);
    int numSections = sections.size();
    int sectionTableOffset = d.getOffset();
    if (isFirst) {
      d.setOffset(offset);
      d.writeInt(sectionTableOffset);
      d.setOffset(sectionTableOffset);
      // Compute the size of the table
      // First byte contains number of sections.
      // Each entry is 8 bytes (sec ID, sec offset)
      int tabSize = 1 + numSections * 4 * 2;
      // Skip over the table for now
      d.skipBytes(tabSize);
    }
    Enumeration<Integer> e = sections.keys();
    // We don't know where the table starts til we've finished writing, so store offsets temporarily
    Vector<Integer> ids = new Vector<Integer>();
    Vector<Integer> offsets = new Vector<Integer>();
    while (e.hasMoreElements()) {
      Integer id = e.nextElement();
      Section sect = sections.get(id);
      Integer sectOffset = new Integer(d.getOffset());
      sect.toData(d);
      ids.addElement(id);
      offsets.addElement(sectOffset);
    }
    if (!isFirst) {
      sectionTableOffset = d.getOffset();
      d.setOffset(offset);
      d.writeInt(sectionTableOffset);
    }
    d.setOffset(sectionTableOffset);
    int len = ids.size() + offsets.size();
    d.writeByte(len);
    for (int i=0; i<ids.size(); i++) {
      Integer id = ids.elementAt(i);
      Integer sectOffset = offsets.elementAt(i);
      d.writeInt(id);
      d.writeInt(sectOffset);
    }
  }
  
  @Override
  public void toData(Data d) throws IOException {
    super.toData(d);
    // If docType is Record, we keep the table at front
    if (this.getDocType().equals(DocType.RECORD)) {
      tableAtFront = true;
    }
    sectionsToData(d, tableAtFront);
  }
}
