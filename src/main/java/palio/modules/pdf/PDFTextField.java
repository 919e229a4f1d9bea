/*
 * Draws a whole string value as one left-aligned line at the start point, using the font and size
 * kept by PDFTextObject.
 */
package palio.modules.pdf;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

public class PDFTextField extends PDFTextObject {
	
	public PDFTextField(int _pageNumber, float _startX, float _startY, String _name, int _id, int _fontWeight, BaseFont _font) throws PDFException {
		super(_pageNumber, _startX, _startY, _name, _id, _fontWeight, _font);
	}
	
	public void setValue(Object newValue) {
		value = newValue;
	}
	
	/**
	 * The value must be a String; a null value draws nothing.
	 */
	public void draw(PdfContentByte cb) {
		String content = (String) value;
		if(content == null) return;
		cb.beginText();
		cb.setFontAndSize(font, fontWeight);
		cb.showTextAligned(PdfContentByte.ALIGN_LEFT, content, startX, startY, 0);
		cb.endText();
	}
	
	public String getType() {
		return PDFTextField;
	}
}
