/*
 * Base type for items placed on a PDF page, holding page number, start coordinates, name, id and a
 * value. The constructor rejects out-of-range positions with a PDFException naming the item.
 * Subclasses supply setValue, draw onto a PdfContentByte, and getType.
 */
package palio.modules.pdf;

import com.lowagie.text.pdf.PdfContentByte;

public abstract class PDFObject {

	/**
	 * Separator toString puts after each field.
	 */
	public static final String endl = "<BR>";
	public static final String PDFTextField = "PDF Text Field";
	public static final String PDFTextForm = "PDF Text Form";
	public static final String PDFImage = "PDF Image";
	/**
	 * The page and coordinate bounds below are inclusive limits checked only by the constructor.
	 */
	public static final int MIN_PAGE_NUMBER = 1;
	public static final int MAX_PAGE_NUMBER = 1000;
	public static final float MIN_START_X = 0;
	public static final float MAX_START_X = 1000;
	public static final float MIN_START_Y = 0;
	public static final float MAX_START_Y = 1000;

	
	protected int pageNumber;
	protected float startX;
	protected float startY;
	protected int id;
	protected String name;
	protected Object value;
	
	/**
	 * Both ends are inclusive, so a page number of 1000 passes and 1001 fails.
	 */
	protected boolean checkRange(int field, int min, int max) {
		boolean result = false;
		if(field >= min && field <= max) result = true;
		return result;
	}
	
	protected boolean checkRange(float field, float min, float max) {
		boolean result = false;
		if(field >= min && field <= max) result = true;
		return result;
	}
	/**
	 * name is assigned first so the exceptions can report it, and getType dispatches to the
	 * subclass even though the subclass constructor has not run yet.
	 */
	public PDFObject(int _pageNumber, float _startX, float _startY, String _name, int _id) throws PDFException {
		name = _name;
		if(!checkRange(_pageNumber, MIN_PAGE_NUMBER, MAX_PAGE_NUMBER)) throw new PDFException("Invalid parameter _pageNumber in constructor.", getType(), name);
		if(!checkRange(_startX, MIN_START_X, MAX_START_X)) throw new PDFException("Invalid parameter _startX in constructor.", getType(), name);
		if(!checkRange(_startY, MIN_START_Y, MAX_START_Y)) throw new PDFException("Invalid parameter _startY in constructor.", getType(), name);
		pageNumber = _pageNumber;
		startX = _startX;
		startY = _startY;
		name = _name;
		id = _id;
		// A new object has no value until setValue is called.
		value = null;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public float getStartX() {
		return startX;
	}
	
	public float getStartY() {
		return startY;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int newId) {
		id =newId;
	}
	
	abstract public void setValue(Object newValue) throws PDFException;
	
	abstract public void draw(PdfContentByte cb);
	
	abstract public String getType();
	
	/**
	 * Shows only id, page and coordinates; name and value are left out.
	 */
	public String toString() {
		return "Id : " + id + endl + "Page number : " + pageNumber + endl + "StartX : " + startX + endl + "StartY : " + startY + endl;
	}
}
