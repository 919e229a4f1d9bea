/*
 * Applies font and fill settings to the current cell style of an HSSF workbook, and both setters
 * throw unless currentStyle is set. Color strings are decoded to RGB and matched exactly against
 * the workbook palette; a color that is not in the palette is logged and skipped.
 */
package palio.modules.xls;

import java.awt.Color;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Font;

import palio.Logger;

/**
 * XlsDocument - the XLS (HSSF) format of ExcelDocument; colors come from the workbook's standard palette
 */
public class XlsDocument extends ExcelDocument {

	public XlsDocument(HSSFWorkbook workbook) {
		super(workbook);
	}

	/**
	 * A new font is built on each call, so any argument passed as null takes the workbook default,
	 * not the style's previous font. A height of 12 becomes 12 points through shortValue.
	 */
	public void setFont(String fontName, Long height, String color, Boolean bold, Boolean italic, Boolean underline) {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		Font font = workbook.createFont();
		if(fontName != null) font.setFontName(fontName);
		if(height != null) font.setFontHeightInPoints(height.shortValue());
		if(color != null) {
			HSSFColor hssfColor = findColor(color);
			if(hssfColor != null) font.setColor(hssfColor.getIndex());
			else Logger.warn("XLS: no such color in standard pallete - " + color);
		}
		if(bold != null) font.setBoldweight(bold ? Font.BOLDWEIGHT_BOLD : Font.BOLDWEIGHT_NORMAL);
		if(italic != null) font.setItalic(italic);
		if(underline != null) font.setUnderline(underline ? Font.U_SINGLE : Font.U_NONE);
		currentStyle.setFont(font);
	}

	public void setBackgroundColor(String color) {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		HSSFColor hssfColor = findColor(color);
		if(hssfColor == null) {
			Logger.warn("XLS: no such color in standard pallete - " + color);
			return;
		}
		currentStyle.setFillForegroundColor(hssfColor.getIndex());
		currentStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
	}

	/**
	 * Decodes strings such as "#FF0000" and narrows each 0–255 channel to a signed byte, so 255
	 * becomes -1. Returns null when the palette has no exact match. Color.decode throws on
	 * malformed or null input.
	 */
	private HSSFColor findColor(String color) {
		Color c = Color.decode(color);
		return ((HSSFWorkbook)workbook).getCustomPalette().findColor((byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue());
	}
}
