/*
 * Base for text entries: adds a font and a font weight, both checked in the constructor, and
 * returns the value as a String.
 */
package palio.modules.pdf;

import com.lowagie.text.pdf.BaseFont;

public abstract class PDFTextObject extends PDFObject {
	
	public static final int MIN_FONT_WEIGHT = 5;
	public static final int MAX_FONT_WEIGHT = 40;

	protected int fontWeight;
	protected BaseFont font;
	
	public PDFTextObject(int _pageNumber, float _startX, float _startY, String _name, int _id, int _fontWeight, BaseFont _font) throws PDFException {
		super(_pageNumber, _startX, _startY, _name, _id);
		// A weight out of range or a null font fails construction with a PDFException carrying the
		// type and name.
		if(!checkRange(_fontWeight, MIN_FONT_WEIGHT, MAX_FONT_WEIGHT)) throw new PDFException("Invalid parameter _fontWeight in constructor.", getType(), name);
		if(_font == null) throw new PDFException("Invalid parameter _font in constructor.", getType(), name);
		fontWeight = _fontWeight;
		font = _font;
	}
	
	public int getFontWeight() {
		return fontWeight;
	}

	/**
	 * The cast means text entries must hold Strings or null, since the PDFDocument text setters
	 * pass any Object.
	 */
	public String getValue() {
		return (String) value;
	}
	
	public String toString() {
		String result = super.toString();
		result += "Font name : " + font + endl + "Font weight : " + fontWeight + endl + "Value : " + (String) value + endl;
		return result;
	}
}
