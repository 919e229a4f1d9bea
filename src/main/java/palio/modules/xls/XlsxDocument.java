/*
 * Applies font and fill settings to the current cell style of an XSSF workbook, storing colors
 * directly as RGB, so any decodable color is accepted without a palette lookup.
 */
package palio.modules.xls;

import java.awt.Color;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxDocument extends ExcelDocument {

	public XlsxDocument(XSSFWorkbook workbook) {
		super(workbook);
	}

	/**
	 * The casts to XSSF types hold because the constructor only accepts an XSSFWorkbook. The new
	 * font replaces the style's font, so null arguments fall back to defaults.
	 */
	public void setFont(String fontName, Long height, String color, Boolean bold, Boolean italic, Boolean underline) {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		Font font = workbook.createFont();
		if(fontName!=null) font.setFontName(fontName);
		if(height!=null) font.setFontHeightInPoints(height.shortValue());
		if(color != null) {
			Color c = Color.decode(color);
			((XSSFFont)font).setColor(new XSSFColor(c));
		}
		if(bold!=null) font.setBoldweight(bold ? Font.BOLDWEIGHT_BOLD : Font.BOLDWEIGHT_NORMAL);
		if(italic!=null) font.setItalic(italic);
		if(underline!=null) font.setUnderline(underline ? Font.U_SINGLE : Font.U_NONE);
		currentStyle.setFont(font);
	}

	/**
	 * Unlike setFont, this method does not null-check the color, so a null color throws from
	 * Color.decode. The solid pattern is what makes the foreground color show as the cell fill.
	 */
	public void setBackgroundColor(String color) {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		Color c = Color.decode(color);
		((XSSFCellStyle)currentStyle).setFillForegroundColor(new XSSFColor(c));
		currentStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
	}
}
