/*
 * Image entry that draws an iText Image set by PDFDocument.setImagesValues at its start point,
 * scaled by its dpi.
 */
package palio.modules.pdf;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;

public class PDFImage extends PDFObject {
	
	private int dpi;	
	
	public PDFImage(int _pageNumber, float _startX, float _startY, int _dpi, String _name, int _id) throws PDFException {
		super(_pageNumber, _startX, _startY, _name, _id);
		dpi = _dpi;
	}
	
	public void setValue(Object newValue) {
		value = newValue;
	}
	
	public void draw(PdfContentByte cb) {
		try {
			Image image = (Image) value;
			// One pixel becomes 1/dpi inch: at 300 dpi the scale is 72/300*100 = 24%, so 1200
			// pixels become 288 points.
			image.scalePercent(72f / dpi * 100);
			float height = image.getPlainHeight();
			float width = image.getPlainWidth();
			// No rotation; the lower-left corner sits at startX, startY.
			cb.addImage(image, width, 0, 0, height, startX, startY);
		}
		catch(Exception e) {
			
		}
	}
	
	public String getType() {
		return PDFImage;
	}
	
	public String toString() {
		String result = super.toString();
		Image image = (Image) value;
		float height = image.getPlainHeight();
		float width = image.getPlainWidth();
		result += "Height : " + height + endl + "Width : " + width + endl;
		return result;
	}
}
