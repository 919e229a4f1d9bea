/*
 * Fills a PDF template with text and images and writes the result to a stream. It holds the
 * template URL, the output stream and a list of PDFObject entries. The set*Values methods store
 * values in entries matched by id and type, and getFilledDocument copies each template page and
 * draws that page's entries over it. clearAllValues and setOut let the same entries serve another
 * output.
 */
package palio.modules.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Vector;

public class PDFDocument {

	/**
	 * Holds PDFObject entries; every method that reads it casts each element to PDFObject.
	 */
	protected Vector objects;
	protected URL documentPlan;
	protected int id;
	protected String name;
	protected FileOutputStream out;

	public PDFDocument(URL _url, int _id, FileOutputStream _out,  String _name) {
		documentPlan = _url;
		objects = new Vector();
		id = _id; 
		out = _out;
		name = _name;
	}

	public int getId() {
		return id;
	}

	public Vector getObjects() {
		return objects;
	}
	
	public void add(PDFObject newObject) {
		objects.add(newObject);
	}
	
	public void setOut(FileOutputStream _out) {
		out = _out;
	}
	
	public void clearAllValues() throws PDFException {
		for(int j = 0; j < objects.size(); j++) {
			PDFObject object = (PDFObject) objects.get(j);
			object.setValue(null);
		}
	}
	
	/**
	 * ids and values are parallel: each ids[i] must be a Long, and values must be at least as long
	 * as ids. Every text form with a matching id gets the value, so for a repeated id the last
	 * value wins.
	 */
	public void setTextFormsValues(Object[] ids, Object[] values) throws PDFException {
		for(int i = 0; i < ids.length; i++) {
			Long id = (Long) ids[i];
			for(int j = 0; j < objects.size(); j++) {
				PDFObject object = (PDFObject) objects.get(j);
				if(object.getId() == id.longValue() && object.getType() == PDFObject.PDFTextForm) object.setValue(values[i]);
			}
		}
	}
	
	public void setTextFieldsValues(Object[] ids, Object[] values) throws PDFException {
		for(int i = 0; i < ids.length; i++) {
			Long id = (Long) ids[i];
			for(int j = 0; j < objects.size(); j++) {
				PDFObject object = (PDFObject) objects.get(j);
				if(object.getId() == id.longValue() && object.getType() == PDFObject.PDFTextField) object.setValue(values[i]);
			}
		}
	}
	
	public void setImagesValues(Object[] ids, Object[] values) throws PDFException {
		try {
			for(int i = 0; i < ids.length; i++) {
				Long id = (Long) ids[i];
				for(int j = 0; j < objects.size(); j++) {
					PDFObject object = (PDFObject) objects.get(j);
					if(object.getId() == id.longValue() && object.getType() == PDFObject.PDFImage) {
						// Any failure, such as a bad URL or an unreadable image, becomes one
						// PDFException, and entries updated before it keep their new images.
						URL url = new URL((String) values[i]);
						Image drawing = Image.getInstance(url);
						object.setValue(drawing);
					}
				}
			}
		}
		catch(Exception e) {
			throw new PDFException("Error while loading images.");
		}
	}
	
	public void getFilledDocument() throws Exception { 
		PdfReader reader = new PdfReader(documentPlan);
		int n = reader.getNumberOfPages(); 
		// Every output page takes the size of page 1, whatever the sizes of later template pages.
		Rectangle psize = reader.getPageSize(1);
		Document document = new Document(psize, 50, 50, 50, 50);
		PdfWriter writer = PdfWriter.getInstance(document, out);
		document.open(); 
		PdfContentByte cb = writer.getDirectContent();
		for(int i = 0; i < n;) {
			document.newPage();
			// Pages are 1-based, so i is raised before importing and then matches getPageNumber.
			i++;
			PdfImportedPage page = writer.getImportedPage(reader, i);
			cb.addTemplate(page, 0, 0);			
			
			for(int j = 0; j < objects.size(); j++) {
				PDFObject object = (PDFObject) objects.get(j);
				if(object.getPageNumber() == i) object.draw(cb);
			}
		}
		document.close();		
	}
}
