/*
 * Wraps a POI workbook and builds named cell styles for it. createStyle makes a new style the
 * current one and runs the given compiled code. The setters here and in subclasses change that
 * current style, and they throw if no style has been created yet. String arguments for alignment
 * and borders are looked up by reflection as short constants on CellStyle. Subclasses supply the
 * format-specific font and background colour handling.
 */
package palio.modules.xls;

import java.util.HashMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;

import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

/**
 * ExcelDocument - common classe for XLS and XLSX formats
 */

public abstract class ExcelDocument {

	/**
	 * Excel date format string used when getDefaultDateCellStyle has to build its own style.
	 */
	public static final String DEFAULT_DATE_FORMAT = "m/d/yy";

	/**
	 * Named styles from createStyle; stays null until the first call, which is why getStyle and
	 * isStyleDefined check for null first.
	 */
	private HashMap<String, CellStyle> styles;

	Workbook workbook;
	/**
	 * The style that the setters change; createStyle assigns it and it keeps pointing at the last
	 * created style afterwards.
	 */
	CellStyle currentStyle;
	private CellStyle defaultDateCellStyle;

	public ExcelDocument(Workbook workbook) {
		this.workbook = workbook;
	}

	public Workbook getWorkbook() {
		return workbook;
	}
	
	public void setDefaultDateCellStyle(CellStyle style) {
		defaultDateCellStyle = style;
	}
	
	/**
	 * @return style for nodes of date - java.util.Date
	 */
	public CellStyle getDefaultDateCellStyle() {
		// The style is built lazily and then reused, unless one was supplied through
		// setDefaultDateCellStyle; passing null there makes the next call build a fresh one.
		if(defaultDateCellStyle == null) {
			defaultDateCellStyle = workbook.createCellStyle();
			CreationHelper createHelper = getWorkbook().getCreationHelper();
			// getFormat returns the workbook's index for the format string and adds the format if
			// the workbook lacks it.
			defaultDateCellStyle.setDataFormat(
					createHelper.createDataFormat().getFormat(DEFAULT_DATE_FORMAT));
		}
		return defaultDateCellStyle;
	}

	/**
	 * Create style with specified name
	 */
	public void createStyle(String name, PalioCode s) throws PalioException {
		currentStyle = workbook.createCellStyle();
		// The code runs after currentStyle is replaced, so setter calls made from it change the
		// new style; swapping these two lines would change the previous style instead.
		PalioCompiler.execute(s.code);
		if(styles==null) styles = new HashMap<String, CellStyle>();
		// Reusing a name replaces the map entry, but the earlier style stays in the workbook.
		styles.put(name, currentStyle);
	}

	/**
   * Set alignment for <code>currentStyle</code>
   */
	public void setAlign(String align) throws PalioException {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try {
			// The name must be a static field of CellStyle, such as "ALIGN_CENTER", and its value
			// is read as a short. A null name, an instance field or a field that can't be read as
			// a short fails here and is wrapped as PalioException by the second catch.
			currentStyle.setAlignment(CellStyle.class.getField(align).getShort(null));
		}
		catch(NoSuchFieldException e) {
			// Only an unknown field name is reported as a bad argument; every other failure
			// becomes PalioException.
			throw new IllegalArgumentException("'align' should have one of these values: ALIGN_RIGHT, ALIGN_LEFT, ALIGN_JUSTIFY, ALIGN_GENERAL, ALIGN_FILL, ALIGN_CENTER_SELECTION, ALIGN_CENTER");
		}
		catch(Exception e) {
			throw new PalioException(e);
		}
	}

	public void setWrapText(Boolean set) {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		currentStyle.setWrapText(set);
	}

	/**
	 * Set font for <code>currentStyle</code>
	 */
	public abstract void setFont(String fontName, Long fontHeight, String color, Boolean bold, Boolean italic, Boolean underline);

	/**
	 * Set background color for <code>currentStyle</code>
	 */
	public abstract void setBackgroundColor(String color);

	/**
	 * Set border for bottom of <code>currentStyle</code>
	 */
	public void setBorderBottom(String border) throws PalioException {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try {
			// Looks up the border constant the same way setAlign does, for example "BORDER_THIN";
			// the other three border setters repeat this pattern.
			currentStyle.setBorderBottom(CellStyle.class.getField(border).getShort(null));
		}
		catch(NoSuchFieldException e) {
			throw new IllegalArgumentException("'border' should have one of these values: BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}
		catch(Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Set border for top of <code>currentStyle</code>
	 */
	public void setBorderTop(String border) throws PalioException {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try {
			currentStyle.setBorderTop(CellStyle.class.getField(border).getShort(null));
		}
		catch(NoSuchFieldException e) {
			throw new IllegalArgumentException("'border' should have one of these values: BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}
		catch(Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Set border for left side of <code>currentStyle</code>
	 */
	public void setBorderLeft(String border) throws PalioException {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try {
			currentStyle.setBorderLeft(CellStyle.class.getField(border).getShort(null));
		}
		catch(NoSuchFieldException e) {
			throw new IllegalArgumentException("'border' should have one of these values: BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}
		catch(Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Set border for right side of <code>currentStyle</code>
	 */
	public void setBorderRight(String border) throws PalioException {
		if(currentStyle == null) throw new NullPointerException("Method should be invoked inside 'createStyle' method");
		try {
			currentStyle.setBorderRight(CellStyle.class.getField(border).getShort(null));
		}
		catch(NoSuchFieldException e) {
			throw new IllegalArgumentException("'border' should have one of these values: BORDER_THIN, BORDER_THICK, BORDER_SLANTED_DASH_DOT, BORDER_NONE, BORDER_MEDIUM_DASHED, BORDER_MEDIUM_DASH_DOT_DOT, BORDER_MEDIUM_DASH_DOT, BORDER_MEDIUM, BORDER_HAIR, BORDER_DOUBLE, BORDER_DOTTED, BORDER_DASHED, BORDER_DASH_DOT_DOT, BORDER_DASH_DOT");
		}
		catch(Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * @return created style with the given name; throws NullPointerException if there is none
	 */
	public CellStyle getStyle(String name) {
		// A missing map and a missing name both throw instead of returning null, so callers can't
		// test for absence here; isStyleDefined does that job.
		if(styles==null) throw new NullPointerException("No style created");
		CellStyle style = styles.get(name);
		if(style==null) throw new NullPointerException("No such style: "+name);
		return style;
	}

	/**
	 * @return false - if style don't created, or created but another, or true - if style already created
	 */
	public boolean isStyleDefined(CellStyle style) {
		if(styles==null) return false;
		// containsValue scans every stored style and compares each with equals, so the result
		// depends on the style's own equals.
		return styles.containsValue(style);
	}

	/**
	 * Builds a new style in this workbook and copies alignment, borders, font, fill and data
	 * format from the given one.
	 */
	public CellStyle cloneStyle(CellStyle style) {
		CellStyle result = workbook.createCellStyle();
		result.setAlignment(style.getAlignment());
		result.setBorderBottom(style.getBorderBottom());
		result.setBorderLeft(style.getBorderLeft());
		result.setBorderRight(style.getBorderRight());
		result.setBorderTop(style.getBorderTop());
		// The font is looked up by index in this workbook and shared with the new style, not
		// copied, so the source style must belong to this workbook.
		result.setFont(workbook.getFontAt(style.getFontIndex()));
		result.setFillBackgroundColor(style.getFillBackgroundColor());
		result.setFillPattern(style.getFillPattern());
		result.setFillForegroundColor(style.getFillForegroundColor());
		result.setDataFormat(style.getDataFormat());
		return result;
	}
}
