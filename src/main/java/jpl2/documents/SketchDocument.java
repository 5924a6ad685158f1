/*
 * Wraps a sketch bitmap as a section document: it is built blank, built from an image, or parsed
 * from data. Its preview draws the stored image.
 */
package jpl2.documents;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import jpl2.common.Data;
import jpl2.documents.sections.AppIDSection;
import jpl2.documents.sections.PaintDataSection;
import jpl2.documents.sections.SketchSection;

/**
 * This class represents the sketch bitmap document.
 *
 */
public class SketchDocument extends SectionDocument {
  public SketchDocument() {
    super(DocType.SKETCH);
    storeSection(AppIDSection.ID, new AppIDSection(DocType.SKETCH.getUid3(), "Paint.app"));
  }

  public SketchDocument(BufferedImage image) {
	  this();
	  // Wraps the image as paint data, records its width and height, and stores it under the
	  // sketch ID so getSketchSection finds it.
	  SketchSection sect = new SketchSection(new PaintDataSection(image),image.getWidth(),image.getHeight());
	  storeSection(SketchSection.ID, sect);
  }
  public SketchDocument(Data d) throws IOException {
    super(d, DocType.SKETCH);
  }

  public SketchSection getSketchSection() {
    return (SketchSection) findSectionFromID(SketchSection.ID);
  }
  
  public BufferedImage getImage() {
	  return getSketchSection().getImage();
  }
  
  @Override
  public void preview(BufferedImage img) {
	  Graphics g = img.getGraphics();
	  BufferedImage sketch = this.getImage();
	  // Draws at the top-left, unscaled, with this document as the ImageObserver.
	  g.drawImage(sketch, 0, 0, this);
	  g.dispose();
  }
}
