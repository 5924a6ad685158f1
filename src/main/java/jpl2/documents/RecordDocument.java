/*
 * Holds a sound recording as sections. A new document stores an application ID section for
 * RECORD.APP, the audio constructor adds a sound section built from the stream, and export writes
 * that section's audio through AudioSystem in the chosen file type.
 */
package jpl2.documents;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jpl2.common.Data;
import jpl2.documents.sections.AppIDSection;
import jpl2.documents.sections.RecordSection;

/**
 * This represents a Record (sound) document.<br>
 * This implementation uses the following section types:<br>
 * 0x10000089 - Application ID.<br>
 * 0x10000052 - Sound data.<br>
**/

public class RecordDocument extends SectionDocument {

  /* ---------- Constructors ---------- */

  public RecordDocument() {
    super(DocType.RECORD);

    storeSection(AppIDSection.ID, new AppIDSection(DocType.RECORD.getUid3(), "RECORD.APP"));
  }

  public RecordDocument(Data data) throws IOException {
    super(data, DocType.RECORD);
  }

  public RecordDocument(AudioInputStream in) throws IOException {
    // Calls the no-argument constructor first so the application ID section is stored before the
    // sound section.
    this();

    storeSection(RecordSection.ID, new RecordSection(in));
  }


  public void export(AudioFileFormat.Type type, OutputStream out) throws IOException {
    RecordSection sec = (RecordSection)findSectionFromID(RecordSection.ID);
    AudioInputStream in = sec.getAudioInputStream();
    AudioSystem.write(in, type, out);
  }
}
