/*
 * Wraps a POI HSSF workbook and builds named cell styles from script code. createStyle makes a new
 * style the current one, runs the given Palio code, and stores the result under the given name.
 * That code is meant to call the setters here (alignment, borders, font, background, wrap text),
 * which all change currentStyle and throw if no createStyle has run yet. Stored styles are later
 * fetched with getStyle, checked with isStyleDefined, or copied with cloneStyle. A default date
 * style is also kept, and it is created on first use.
 */
package palio.modules.xls;

import java.awt.Color;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

import palio.Logger;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

public class XLSDocument {
	
	/**
	 * Built-in Excel format string that getDefaultDateCellStyle resolves through
	 * HSSFDataFormat.getBuiltinFormat when it first builds the style.
	 */
	public static final String DEFAULT_DATE_FORMAT = "m/d/yy";
	
	/**
	 * Styles keyed by name. It stays null until the first createStyle, so readers check for null
	 * first. A repeated name replaces the earlier entry.
	 */
	private HashMap<String, HSSFCellStyle> styles;
	/**
	 * Style the setters write to. createStyle assigns it and never clears it, so a setter called
	 * after createStyle returns still changes the last style created.
	 */
	private HSSFCellStyle currentStyle;
	private HSSFWorkbook workbook;
	private HSSFCellStyle defaultDateCellStyle;
	
	public XLSDocument(HSSFWorkbook workbook){
		this.workbook = workbook;
	}
	
	public HSSFWorkbook getWorkbook(){
		return workbook;
	}
	
	public void setDefaultDateCellStyle(HSSFCellStyle defaultDateCellStyle){
		this.defaultDateCellStyle = defaultDateCellStyle;
	}
	
	/**
	 * Creates the style on the first call and returns that same object afterwards, unless
	 * setDefaultDateCellStyle has supplied another one.
	 */
	public HSSFCellStyle getDefaultDateCellStyle(){
		if (defaultDateCellStyle == null){
			defaultDateCellStyle = workbook.createCellStyle();
            defaultDateCellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat(DEFAULT_DATE_FORMAT));	
		}
		return defaultDateCellStyle;
	}
	
	/**
	 * currentStyle must be assigned before the definition runs, because the script's setter calls
	 * act on it. The style is stored only after execute returns. If execute throws, the style
	 * still exists in the workbook but is not stored under name.
	 */
	public void createStyle(String name, PalioCode styleDefinition) throws PalioException{
		currentStyle = workbook.createCellStyle();
		PalioCompiler.execute(styleDefinition.code);
		if (styles == null) styles = new HashMap<String, HSSFCellStyle>();
		styles.put(name, currentStyle);
	}
	
	public void setAlign(String align) throws PalioException{
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try{
			// The align string must name a public static field of HSSFCellStyle, such as
			// "ALIGN_CENTER", whose short value is read with getShort(null). An unknown name gives
			// IllegalArgumentException. Other reflective failures, such as a field that is not a
			// short, are wrapped in PalioException.
			currentStyle.setAlignment(HSSFCellStyle.class.getField(align).getShort(null));
		}catch(NoSuchFieldException e){
			throw new IllegalArgumentException("'align' should have one of these values: " +
					"ALIGN_RIGHT, ALIGN_LEFT, ALIGN_JUSTIFY, ALIGN_GENERAL, ALIGN_FILL, " +
					"ALIGN_CENTER_SELECTION, ALIGN_CENTER");
		}catch(Exception e){
			throw new PalioException(e);
		}
	}
	
	public void setWrapText(Boolean wrapText){
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		// The Boolean is unboxed here, so a null wrapText throws NullPointerException.
		currentStyle.setWrapText(wrapText);
	}
	

	public void setBorderBottom(String border) throws PalioException{
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try{
			// Same reflective lookup as setAlign: "BORDER_THIN" selects HSSFCellStyle.BORDER_THIN.
			// The top, left and right setters repeat this for their own side.
			currentStyle.setBorderBottom(HSSFCellStyle.class.getField(border).getShort(null));
		}catch(NoSuchFieldException e){
			throw new IllegalArgumentException("'border' should have one of these values: " +
					"BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, " +
					"BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, " +
					"BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, " +
					"BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}catch(Exception e){
			throw new PalioException(e);
		}
	}
	
	public void setBorderTop(String border) throws PalioException{
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try{
			currentStyle.setBorderTop(HSSFCellStyle.class.getField(border).getShort(null));
		}catch(NoSuchFieldException e){
			throw new IllegalArgumentException("'border' should have one of these values: " +
					"BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, " +
					"BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, " +
					"BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, " +
					"BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}catch(Exception e){
			throw new PalioException(e);
		}
	}
	
	public void setBorderLeft(String border) throws PalioException{
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try{
			currentStyle.setBorderLeft(HSSFCellStyle.class.getField(border).getShort(null));
		}catch(NoSuchFieldException e){
			throw new IllegalArgumentException("'border' should have one of these values: " +
					"BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, " +
					"BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, " +
					"BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, " +
					"BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}catch(Exception e){
			throw new PalioException(e);
		}
	}
	
	public void setBorderRight(String border) throws PalioException{
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try{
			currentStyle.setBorderRight(HSSFCellStyle.class.getField(border).getShort(null));
		}catch(NoSuchFieldException e){
			throw new IllegalArgumentException("'border' should have one of these values: " +
					"BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, " +
					"BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, " +
					"BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, " +
					"BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}catch(Exception e){
			throw new PalioException(e);
		}
	}
	
	public void setFont(String fontName, Long height, String color, Boolean bold, Boolean italic, Boolean underline){
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		// Each call adds a new font to the workbook. A null argument leaves that attribute at the
		// new font's default.
		final HSSFFont font = workbook.createFont();
		if (fontName != null)
			font.setFontName(fontName);
		if (height != null)
			font.setFontHeightInPoints(height.shortValue());
		if (color != null) {
			// Color.decode accepts forms like "#FF0000" or "0xFF0000", and a malformed string
			// throws NumberFormatException. Each component is cast to byte for findColor, so 255
			// becomes -1. findColor needs an exact palette match; if none is found, only a warning
			// is logged and the font keeps its default color.
			final Color c = Color.decode(color);
			final HSSFColor hssfColor = workbook.getCustomPalette().findColor((byte)c.getRed() , (byte)c.getGreen(), (byte)c.getBlue());
			if (hssfColor != null)
				font.setColor(hssfColor.getIndex());
			else 
				Logger.warn("XLS: no such color in standard pallete - " + color);
		}
		if (bold != null)
			font.setBoldweight(bold.booleanValue() ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL);	
		if (italic != null)
			font.setItalic(italic);
		if (underline != null)
			font.setUnderline(underline.booleanValue() ? HSSFFont.U_SINGLE : HSSFFont.U_NONE);
		currentStyle.setFont(font);
	}
	
	public void setBackgroundColor(String color){
		if (currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		final Color c = Color.decode(color);
		final HSSFColor hssfColor = workbook.getCustomPalette().findColor((byte)c.getRed() , (byte)c.getGreen(), (byte)c.getBlue());
		// With no exact palette match, the style is left unchanged and only a warning is logged.
		if (hssfColor == null) {
			Logger.warn("XLS: no such color in standard pallete - " + color);
			return;
		}
		currentStyle.setFillForegroundColor(hssfColor.getIndex());
		// The foreground color shows only with a fill pattern set, so solid fill is applied
		// together with it.
		currentStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
	}

	/**
	 * gets style by name
	 * @param name style name
	 * @return defined style
	 * @throws NullPointerException when no such style found
	 */
	public HSSFCellStyle getStyle(String name){
		// A missing map and an unknown name are both reported as NullPointerException rather than
		// returned as null.
		if (styles == null) throw new NullPointerException("No style created");
		final HSSFCellStyle style = styles.get(name);
		if (style == null) throw new NullPointerException("No such style: "+name);
		return style;
	}
	
	/**
	 * 
	 * @param style style object to look for
	 * @return true if style object was defined previously.
	 */	
	public boolean isStyleDefined(HSSFCellStyle style){
		if (styles == null) return false;
		// containsValue compares each stored style with equals, scanning the whole map.
		return styles.containsValue(style);
	}
	
	/**
	 * clones style
	 * @param style original style object
	 * @return cloned style object
	 */
	public HSSFCellStyle cloneStyle(HSSFCellStyle style){
		// Copies only alignment, the four borders, the font and the fill. Wrap text and data
		// format keep the new style's defaults. The clone points to the same workbook font by
		// index rather than a copy of it, and the clone is not added to styles.
		final HSSFCellStyle clone = workbook.createCellStyle();
		clone.setAlignment(style.getAlignment());
		clone.setBorderBottom(style.getBorderBottom());
		clone.setBorderLeft(style.getBorderLeft());
		clone.setBorderRight(style.getBorderRight());
		clone.setBorderTop(style.getBorderTop());
		clone.setFont(workbook.getFontAt(style.getFontIndex()));
		clone.setFillBackgroundColor(style.getFillBackgroundColor());
		clone.setFillForegroundColor(style.getFillForegroundColor());
		clone.setFillPattern(style.getFillPattern());
		return clone;
	}
	

	
}
