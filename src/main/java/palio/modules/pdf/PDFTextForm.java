/*
 * Draws a string one character at a time, each at its own x offset from startX, with the offsets
 * taken in order from positionsX. The constructor rejects a null offset list, and setValue rejects
 * strings longer than the list.
 */
package palio.modules.pdf;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.Vector;

public class PDFTextForm extends PDFTextObject {

	protected Vector positionsX;

	public PDFTextForm(int _pageNumber, float _startX, float _startY, String _name, int _id, int _fontWeight, BaseFont _font, Vector _positionsX) throws PDFException {
		super(_pageNumber, _startX, _startY, _name, _id, _fontWeight, _font);
		
		if(_positionsX == null) throw new PDFException("Invalid parameter _positionsX in constructor.", getType(), name);
		positionsX = _positionsX;
	}

	public void setValue(Object newValue) throws PDFException {
		value = newValue;
		if(value != null) {
			// A string may use fewer positions than are given; the offsets left over are ignored.
			if(((String) value).length() > positionsX.size()) throw new PDFException("Value in PDFTextForm has to many chars.", getType(), name);
		}
	}

	public void draw(PdfContentByte cb) {
		String text = (String) value;
		if(text == null) return;
		cb.beginText();
		cb.setFontAndSize(font, fontWeight);
		for(int i = 0;i < text.length(); i++){ 
			char character = text.charAt(i);
			// Each element must be a Float; with startX 100 and offset 24 at index 2, the third
			// character is drawn at x 124.
			float positionX = startX + (Float) positionsX.get(i);
			cb.showTextAligned(PdfContentByte.ALIGN_LEFT, character + "", positionX, startY, 0);
		}
		cb.endText();
	}

	public String getType() {
		return PDFTextForm;
	}
}
