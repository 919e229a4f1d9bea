/*
 * Builds one PDF or HTML document in memory from a sequence of calls made by script code, and
 * hands back its bytes on close. Flowing content (text, paragraphs, tables, cells, lists, images)
 * goes through a stack of open containers, so each start call must be matched by its stop call in
 * reverse order. Absolute text, templates, barcodes, imported pages and page headers and footers
 * write straight to the PDF writer's content and exist only for PDF documents. The current font
 * and text background are shared state read each time a chunk, paragraph or list item is created,
 * so setFont affects only content created after it.
 */
package palio.modules.itext;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.html.HtmlWriter;
import com.lowagie.text.pdf.Barcode;
import com.lowagie.text.pdf.Barcode128;
import com.lowagie.text.pdf.Barcode39;
import com.lowagie.text.pdf.BarcodeCodabar;
import com.lowagie.text.pdf.BarcodeEAN;
import com.lowagie.text.pdf.BarcodeInter25;
import com.lowagie.text.pdf.BarcodePostnet;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import palio.Instance;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.Palio;

/**
 * A document of the IText module: an iText Document written into a byte buffer, as PDF (type null or "PDF")
 * or HTML (type "HTML"). Paragraphs, tables, cells, lists and list items are built on a stack: what is added
 * goes into the innermost one that is open, or into the document. Alignments are iText's Element.ALIGN_*
 * numbers, font styles Font.NORMAL/BOLD/ITALIC/UNDERLINE..., colors "#rrggbb" or {r, g, b}.
 * <ul>
 * <li>paragraph extra params: {leading}; table: {widthPercentage}; cell: {border, borderWidth, colspan};
 * list and list item: {indentation} and {leading};</li>
 * <li>image extra params: {scalePercent, alignment (a number or an Image field name such as "MIDDLE"), x, y};</li>
 * <li>barcode params: {barHeight, moduleWidth, barColor}, text params: {fontSize, baseline, textColor}.</li>
 * </ul>
 */
public class ITextDocument {

	private final Instance instance;
	private final Document document;
	/**
	 * Receives everything the writer produces; it holds a complete document only after close().
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Null for HTML documents; pdf() turns that null into an IllegalStateException for the
	 * PDF-only operations.
	 */
	private final PdfWriter writer;
	/**
	 * Gets the header and footer tables and their code from stopHeader and stopFooter; null for
	 * HTML, like the writer.
	 */
	private final HeaderFooterPageEvent pageEvent;
	/**
	 * Stack of open containers (paragraphs, tables, cells, lists, list items); the top is the
	 * innermost one, where add() puts new content.
	 */
	private final Deque<Object> open = new ArrayDeque<Object>();

	private String defaultEncoding = BaseFont.CP1250;
	private boolean fontEmbedding = false;
	/**
	 * Starts as 12 pt Helvetica, not embedded, in the default encoding; setFont replaces it.
	 */
	private Font font;
	private Color textBackground;

	public ITextDocument(Instance instance, Rectangle pageSize) throws DocumentException {
		this(instance, pageSize, null);
	}

	public ITextDocument(Instance instance, Rectangle pageSize, String type) throws DocumentException {
		this.instance = instance;
		document = new Document(pageSize);
		// The type is matched ignoring case, so "pdf" and "Html" work too; any other type is
		// refused below.
		if(type == null || "PDF".equalsIgnoreCase(type)) {
			writer = PdfWriter.getInstance(document, buffer);
			pageEvent = new HeaderFooterPageEvent(null, null);
			pageEvent.setITextDocument(this);
			writer.setPageEvent(pageEvent);
		} else if("HTML".equalsIgnoreCase(type)) {
			HtmlWriter.getInstance(document, buffer);
			writer = null;
			pageEvent = null;
		} else {
			throw new DocumentException("unsupported document type: " + type);
		}
		try {
			// The IOException of font creation is wrapped into iText's unchecked
			// ExceptionConverter, so the constructor only declares DocumentException.
			font = new Font(BaseFont.createFont(BaseFont.HELVETICA, defaultEncoding, false), 12);
		} catch(IOException e) {
			throw new ExceptionConverter(e);
		}
	}

	/** A color from "#rrggbb", {r, g, b}, a number 0xrrggbb or a Color. */
	public static Color extractColor(Object color) {
		// A null stays null, which lets callers pass an optional color straight through and get
		// iText's default.
		if(color == null || color instanceof Color)
			return (Color) color;
		if(color instanceof Object[]) {
			Object[] rgb = (Object[]) color;
			// The array needs at least three numbers; for example {255, 128, 0} gives orange, and
			// a shorter array fails with an index exception.
			return new Color(((Number) rgb[0]).intValue(), ((Number) rgb[1]).intValue(), ((Number) rgb[2]).intValue());
		}
		// The number is read as 0xRRGGBB, so 0xFF0000 (16711680) is pure red.
		if(color instanceof Number)
			return new Color(((Number) color).intValue());
		// Color.decode takes "#rrggbb" or "0x" forms, so "#00ff00" gives green; text it cannot
		// parse throws NumberFormatException.
		return Color.decode(color.toString());
	}

	public static byte[] mergePDFs(LinkedList<byte[]> pdfs) throws PalioException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Document document = new Document();
			PdfCopy copy = new PdfCopy(document, out);
			document.open();
			// Pages of each input are appended in list order, and reader pages are numbered from
			// 1, hence the inclusive loop bound.
			for(byte[] pdf: pdfs) {
				PdfReader reader = new PdfReader(pdf);
				for(int i = 1; i <= reader.getNumberOfPages(); i++)
					copy.addPage(copy.getImportedPage(reader, i));
			}
			document.close();
			return out.toByteArray();
		} catch(Exception e) {
			// Any failure, including an unreadable input PDF, is reported as a PalioException.
			throw new PalioException(e);
		}
	}

	private PdfWriter pdf() {
		if(writer == null)
			throw new IllegalStateException("not a PDF document");
		return writer;
	}

	// ------------------------------------------------------- document --

	public void logEvents(String serviceName, String documentID) {
		document.addDocListener(new ITextDocumentLogger(instance, serviceName, documentID));
	}

	public void open() {
		document.open();
	}

	public void setMargins(Long left, Long right, Long top, Long bottom, Boolean mirroring) {
		document.setMargins(left.floatValue(), right.floatValue(), top.floatValue(), bottom.floatValue());
		if(mirroring != null)
			document.setMarginMirroring(mirroring);
	}

	public void setMetaData(String author, String title, String subject, String keywords) {
		if(author != null) document.addAuthor(author);
		if(title != null) document.addTitle(title);
		if(subject != null) document.addSubject(subject);
		if(keywords != null) document.addKeywords(keywords);
	}

	public void addPrintDialog() {
		pdf().addJavaScript("this.print(true);");
	}

	public void setStrictImageSequence(boolean strict) {
		pdf().setStrictImageSequence(strict);
	}

	public Long getPageNumber() {
		// HTML documents have no writer, so the document's own page counter is used for them.
		return Long.valueOf(writer != null ? writer.getPageNumber() : document.getPageNumber());
	}

	public void newPage() {
		document.newPage();
	}

	public byte[] close() {
		// Closing the document flushes the last page into the buffer; calling this earlier would
		// return partial bytes.
		document.close();
		return buffer.toByteArray();
	}

	// ---------------------------------------------------------- fonts --

	public void setFontEmbedding(Boolean embedding) {
		// A null argument switches embedding off rather than leaving the previous setting.
		fontEmbedding = embedding != null && embedding;
	}

	public Boolean getFontEmbedding() {
		return fontEmbedding;
	}

	public void setDefaultEncoding(String encoding) {
		// Only fonts created after this call use the new encoding; the current font is not
		// rebuilt.
		defaultEncoding = encoding;
	}

	public String getDefaultFontEncoding() {
		return defaultEncoding;
	}

	/** The font of the text added from now on: a built-in font name or a font file. */
	public void setFont(String fontName, String encoding, Boolean embedded, Long size, Long style, Object[] color)
			throws DocumentException, IOException {
		// Without a font name the current base font is kept, so a call can change only the size,
		// style or color.
		BaseFont baseFont = fontName != null
				? BaseFont.createFont(fontName, encoding != null ? encoding : defaultEncoding, embedded != null ? embedded : fontEmbedding)
				: font.getBaseFont();
		// A null size keeps the current size, but a null style resets to Font.NORMAL and a null
		// color to no color; for example setFont(null, null, null, 14, 1, null) gives the same
		// typeface at 14 pt bold and uncolored.
		font = new Font(baseFont, size != null ? size.floatValue() : font.getSize(), style != null ? style.intValue() : Font.NORMAL,
				color != null ? extractColor(color) : null);
	}

	public void setTextBackground(Object[] color) {
		textBackground = color != null ? extractColor(color) : null;
	}

	// --------------------------------------------- content on the stack --

	private void add(Element element) throws DocumentException {
		// The empty stack means no container is open, so the element goes straight into the
		// document.
		Object parent = open.peek();
		if(parent == null) {
			document.add(element);
		} else if(parent instanceof PdfPCell) {
			((PdfPCell) parent).addElement(element);
		} else if(parent instanceof PdfPTable) {
			// A table accepts only certain element types as cells directly; everything else, such
			// as a Paragraph or List, is wrapped in a new PdfPCell through addElement.
			PdfPTable table = (PdfPTable) parent;
			if(element instanceof PdfPTable) table.addCell((PdfPTable) element);
			else if(element instanceof Image) table.addCell((Image) element);
			else if(element instanceof Phrase) table.addCell((Phrase) element);
			else if(element instanceof Chunk) table.addCell(new Phrase((Chunk) element));
			else {
				PdfPCell cell = new PdfPCell();
				cell.addElement(element);
				table.addCell(cell);
			}
		} else if(parent instanceof List) {
			// Lists hold only items or nested lists, so any other element is wrapped into a new
			// ListItem first.
			if(element instanceof ListItem || element instanceof List) {
				((List) parent).add(element);
			} else {
				ListItem item = new ListItem();
				item.add(element);
				((List) parent).add(item);
			}
		} else {
			((Phrase) parent).add(element);
		}
	}

	private <T> T pop(Class<T> type) throws PalioException {
		// The type is checked before popping, so a stop call that does not match the innermost
		// container throws and leaves the stack untouched; stopTable with an open paragraph on top
		// reports "no open PdfPTable".
		if(!type.isInstance(open.peek()))
			throw new PalioException("no open " + type.getSimpleName());
		return type.cast(open.pop());
	}

	private static Object param(Object[] params, int index) {
		// Optional parameter arrays may be null or shorter than expected; a missing entry reads as
		// null and the setting is skipped.
		return params != null && params.length > index ? params[index] : null;
	}

	private Chunk chunk(String text, Long textRise) {
		// A null text becomes an empty chunk; font and background are taken as they are at this
		// moment.
		Chunk chunk = new Chunk(text != null ? text : "", font);
		if(textRise != null) chunk.setTextRise(textRise.floatValue());
		if(textBackground != null) chunk.setBackground(textBackground);
		return chunk;
	}

	public void addText(String text, Long textRise) throws DocumentException {
		add(chunk(text, textRise));
	}

	public void startParagraph(Long alignment, Object[] extraParams) {
		Paragraph paragraph = new Paragraph();
		paragraph.setFont(font);
		if(alignment != null) paragraph.setAlignment(alignment.intValue());
		// extraParams[0] is the leading, the distance between lines, as a number.
		if(param(extraParams, 0) != null) paragraph.setLeading(((Number) extraParams[0]).floatValue());
		open.push(paragraph);
	}

	public void stopParagraph() throws DocumentException, PalioException {
		add(pop(Paragraph.class));
	}

	public void startTable(Long columnCount, Long alignment, Object[] extraParams) {
		// The column count must not be null; the table then takes cells left to right, wrapping
		// every columnCount cells.
		PdfPTable table = new PdfPTable(columnCount.intValue());
		if(alignment != null) table.setHorizontalAlignment(alignment.intValue());
		if(param(extraParams, 0) != null) table.setWidthPercentage(((Number) extraParams[0]).floatValue());
		open.push(table);
	}

	public void stopTable() throws DocumentException, PalioException {
		PdfPTable table = pop(PdfPTable.class);
		// completeRow fills an unfinished last row with default cells so it is not dropped; with 3
		// columns and 4 cells the second row gets 2 filler cells.
		table.completeRow();
		add(table);
	}

	private PdfPTable table() throws PalioException {
		// The table must be on top of the stack; while a cell of it is open this fails, so
		// cell-level calls come between stopTableCell and the next startTableCell.
		if(!(open.peek() instanceof PdfPTable))
			throw new PalioException("no open table");
		return (PdfPTable) open.peek();
	}

	public void setColumnWidths(Object[] relativeWidths) throws DocumentException, PalioException {
		float[] widths = new float[relativeWidths.length];
		// The array needs one number per column; widths are relative, so {1, 2, 1} gives the
		// middle column half the table width.
		for(int i = 0; i < widths.length; i++) widths[i] = ((Number) relativeWidths[i]).floatValue();
		table().setWidths(widths);
	}

	public void setTableKeepTogether(Boolean keepTogether) throws PalioException {
		table().setKeepTogether(keepTogether != null && keepTogether);
	}

	/** The height of the open table laid out on the page width between the margins. */
	public Long getTableTotalHeight() throws PalioException {
		PdfPTable table = table();
		// The table has no fixed width until laid out, so it is given its share of the space
		// between the margins; an A4 page of 595 pt with 36 pt margins and an 80 percent table
		// gives 418.4 pt. That width stays set on the table.
		table.setTotalWidth((document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin())
				* table.getWidthPercentage() / 100);
		return Long.valueOf(Math.round(table.calculateHeights(true)));
	}

	private PdfPCell cell(PdfPCell cell, Object[] params) {
		// params are {border, borderWidth, colspan}; border is iText's Rectangle side flags as a
		// number.
		if(param(params, 0) != null) cell.setBorder(((Number) params[0]).intValue());
		if(param(params, 1) != null) cell.setBorderWidth(((Number) params[1]).floatValue());
		if(param(params, 2) != null) cell.setColspan(((Number) params[2]).intValue());
		return cell;
	}

	public void addTableCell(Object[] params, String text) throws PalioException {
		table().addCell(cell(new PdfPCell(new Phrase(chunk(text, null))), params));
	}

	public void addTableRow(Object[] params, Object[] cells) throws PalioException {
		// Every cell of the row gets the same params; values are turned into text by toString, and
		// null becomes an empty cell.
		for(Object cell: cells) addTableCell(params, cell != null ? cell.toString() : null);
	}

	public void startTableCell(Object[] params) throws PalioException {
		// Called only for its check that a table is open, so a cell cannot be pushed outside a
		// table.
		table();
		open.push(cell(new PdfPCell(), params));
	}

	public void stopTableCell() throws PalioException {
		PdfPCell cell = pop(PdfPCell.class);
		// After the cell is popped the table is on top again and takes the finished cell.
		table().addCell(cell);
	}

	public void startList(String type, Long symbolIndent, Object[] extraParams) {
		// The symbol indent defaults to 10 pt when not given.
		float indent = symbolIndent != null ? symbolIndent.floatValue() : 10;
		List list;
		if("NUMBERED".equalsIgnoreCase(type) || "ORDERED".equalsIgnoreCase(type)) {
			list = new List(List.ORDERED, indent);
		} else if("LETTERED".equalsIgnoreCase(type)) {
			list = new List(List.ORDERED, List.ALPHABETICAL, indent);
		} else {
			list = new List(List.UNORDERED, indent);
			// Any type other than the known names is used as the bullet text itself; for example
			// "-" makes an unordered list with a dash in the current font.
			if(type != null && !"UNORDERED".equalsIgnoreCase(type)) list.setListSymbol(new Chunk(type, font));
		}
		// extraParams[0] sets the left indentation of the whole list.
		if(param(extraParams, 0) != null) list.setIndentationLeft(((Number) extraParams[0]).floatValue());
		open.push(list);
	}

	public void stopList() throws DocumentException, PalioException {
		add(pop(List.class));
	}

	public void startListItem(Long alignment, Object[] extraParams) throws PalioException {
		if(!(open.peek() instanceof List))
			throw new PalioException("no open List");
		ListItem item = new ListItem();
		item.setFont(font);
		if(alignment != null) item.setAlignment(alignment.intValue());
		if(param(extraParams, 0) != null) item.setLeading(((Number) extraParams[0]).floatValue());
		open.push(item);
	}

	public void stopListItem() throws PalioException {
		ListItem item = pop(ListItem.class);
		((List) open.peek()).add(item);
	}

	public void addListItem(Long alignment, Object[] extraParams, String text) throws PalioException {
		startListItem(alignment, extraParams);
		((ListItem) open.peek()).add(chunk(text, null));
		stopListItem();
	}

	// ------------------------------------------------ header and footer --

	public void startHeader(Long columnCount) {
		// The header is built as a table with the ordinary stack calls, between this call and
		// stopHeader.
		open.push(new PdfPTable(columnCount.intValue()));
	}

	/** Ends the header of every page; its code runs again at the start of each page. */
	public void stopHeader(Long columnCount, PalioCode code) throws PalioException {
		// The table is handed over first, then the column count and code for each page are set on
		// the same page event.
		stopHeader();
		pageEvent.setHeadNumColumns(columnCount);
		pageEvent.setHeadPalioCode(code);
	}

	public void stopHeader() throws PalioException {
		PdfPTable table = pop(PdfPTable.class);
		table.completeRow();
		// Called only to make an HTML document throw here; the table has already been taken off
		// the stack.
		pdf();
		pageEvent.setHead(table);
	}

	public void startFooter(Long columnCount) {
		// Works like startHeader: footer content is added to this table until stopFooter.
		open.push(new PdfPTable(columnCount.intValue()));
	}

	/** Ends the footer of every page; its code runs again at the end of each page. */
	public void stopFooter(Long columnCount, PalioCode code) throws PalioException {
		stopFooter();
		pageEvent.setFootNumColumns(columnCount);
		pageEvent.setFootPalioCode(code);
	}

	public void stopFooter() throws PalioException {
		PdfPTable table = pop(PdfPTable.class);
		table.completeRow();
		pdf();
		pageEvent.setFoot(table);
	}

	// -------------------------------------------------------- images --

	public void addImage(String url, Object[] extraParams)
			throws DocumentException, IOException, NoSuchFieldException, PalioException {
		add(image(Image.getInstance(url), extraParams));
	}

	public void addImage(byte[] image, Object[] extraParams)
			throws DocumentException, IOException, NoSuchFieldException, PalioException {
		add(image(Image.getInstance(image), extraParams));
	}

	private static Image image(Image image, Object[] params) throws NoSuchFieldException, PalioException {
		// params[0] is the scale in percent, so 50 draws the image at half its size.
		if(param(params, 0) != null) image.scalePercent(((Number) params[0]).floatValue());
		Object alignment = param(params, 1);
		if(alignment instanceof Number) {
			image.setAlignment(((Number) alignment).intValue());
		} else if(alignment != null) {
			try {
				// An alignment name is looked up as a public static field of Image by reflection,
				// so "MIDDLE" gives Image.MIDDLE; an unknown name throws NoSuchFieldException.
				image.setAlignment(Image.class.getField(alignment.toString()).getInt(null));
			} catch(IllegalAccessException e) {
				throw new PalioException(e);
			}
		}
		// The absolute position is set only when both x and y are given.
		if(param(params, 2) != null && param(params, 3) != null)
			image.setAbsolutePosition(((Number) params[2]).floatValue(), ((Number) params[3]).floatValue());
		return image;
	}

	public Object createBarcodeTemplate(String code, String type, Object[] barParams, Object[] textParams) throws PalioException {
		Barcode barcode;
		// The type is matched ignoring case; the EAN family shares one class and differs by its
		// code type.
		String name = type.toUpperCase();
		if("CODE128".equals(name)) barcode = new Barcode128();
		else if("CODE39".equals(name)) barcode = new Barcode39();
		else if("CODABAR".equals(name)) barcode = new BarcodeCodabar();
		else if("INTER25".equals(name)) barcode = new BarcodeInter25();
		else if("POSTNET".equals(name)) barcode = new BarcodePostnet();
		else if("EAN13".equals(name) || "EAN8".equals(name) || "UPCA".equals(name) || "UPCE".equals(name)) {
			barcode = new BarcodeEAN();
			barcode.setCodeType("EAN13".equals(name) ? Barcode.EAN13 : "EAN8".equals(name) ? Barcode.EAN8
					: "UPCA".equals(name) ? Barcode.UPCA : Barcode.UPCE);
		} else throw new PalioException("invalid barcode type: " + type);
		barcode.setCode(code);
		if(param(barParams, 0) != null) barcode.setBarHeight(((Number) barParams[0]).floatValue());
		// barParams[1] is the width of the narrowest bar, iText's X dimension.
		if(param(barParams, 1) != null) barcode.setX(((Number) barParams[1]).floatValue());
		if(param(textParams, 0) != null) barcode.setSize(((Number) textParams[0]).floatValue());
		if(param(textParams, 1) != null) barcode.setBaseline(((Number) textParams[1]).floatValue());
		// The barcode is drawn into a template on the writer's direct content and returned for
		// addTemplate; null colors leave iText's default colors.
		return barcode.createTemplateWithBarcode(pdf().getDirectContent(),
				extractColor(param(barParams, 2)), extractColor(param(textParams, 2)));
	}

	// ------------------------------------------- absolute positions (PDF) --

	public void addText(Long x, Long y, Object[] transformMatrix, String text) {
		// Direct content ignores the container stack and the margins; x and y are page coordinates
		// from the lower left corner.
		PdfContentByte content = pdf().getDirectContent();
		content.beginText();
		content.setFontAndSize(font.getCalculatedBaseFont(false), font.getSize());
		if(font.getColor() != null) content.setColorFill(font.getColor());
		// The four numbers are the a, b, c, d of the text matrix with x and y as its translation;
		// {1, 0, 0, 1} draws the text unrotated and unscaled.
		if(transformMatrix != null)
			content.setTextMatrix(f(transformMatrix[0]), f(transformMatrix[1]), f(transformMatrix[2]), f(transformMatrix[3]),
					x.floatValue(), y.floatValue());
		else
			content.setTextMatrix(x.floatValue(), y.floatValue());
		content.showText(text);
		content.endText();
	}

	public void addTextAligned(Long x, Long y, String text, long alignment, long rotation, boolean kerned) {
		PdfContentByte content = pdf().getDirectContent();
		content.beginText();
		content.setFontAndSize(font.getCalculatedBaseFont(false), font.getSize());
		if(font.getColor() != null) content.setColorFill(font.getColor());
		// alignment is one of PdfContentByte's ALIGN_ values and rotation is in degrees; the
		// kerned variant applies the font's kerning pairs.
		if(kerned)
			content.showTextAlignedKerned((int) alignment, text, x.floatValue(), y.floatValue(), rotation);
		else
			content.showTextAligned((int) alignment, text, x.floatValue(), y.floatValue(), rotation);
		content.endText();
	}

	private static float f(Object number) {
		return ((Number) number).floatValue();
	}

	/** Places a template (a barcode, an imported page) at x, y, transformed by {a, b, c, d} when given. */
	public void addTemplate(Long x, Long y, Object[] transformMatrix, Object template) {
		PdfContentByte content = pdf().getDirectContent();
		// With a matrix the template can be scaled or rotated; for example {0.5, 0, 0, 0.5} draws
		// it at half size.
		if(transformMatrix != null)
			content.addTemplate((PdfTemplate) template, f(transformMatrix[0]), f(transformMatrix[1]), f(transformMatrix[2]),
					f(transformMatrix[3]), x.floatValue(), y.floatValue());
		else
			content.addTemplate((PdfTemplate) template, x.floatValue(), y.floatValue());
	}

	// ------------------------------------------------ existing documents --

	/** The pages of an existing PDF (a file name or URL, or its bytes) as templates for addTemplate. */
	public Object[] readDocument(String existingDocument) throws IOException {
		return readDocument(new PdfReader(existingDocument));
	}

	public Object[] readDocument(byte[] existingDocument) throws IOException {
		return readDocument(new PdfReader(existingDocument));
	}

	private Object[] readDocument(PdfReader reader) {
		Object[] pages = new Object[reader.getNumberOfPages()];
		// Reader pages are numbered from 1, so array index 0 holds page 1.
		for(int i = 0; i < pages.length; i++) pages[i] = pdf().getImportedPage(reader, i + 1);
		return pages;
	}

	/**
	 * Appends the pages of an existing PDF, each on a page of its own; the code, when given, runs on each
	 * page with the page's number (from 1) in the named parameter.
	 */
	public void addDocument(String existingDocument, String pageNumberParamName, PalioCode pageCode)
			throws IOException, DocumentException, PalioException {
		addDocument(new PdfReader(existingDocument), pageNumberParamName, pageCode);
	}

	public void addDocument(byte[] existingDocument, String pageNumberParamName, PalioCode pageCode)
			throws IOException, DocumentException, PalioException {
		addDocument(new PdfReader(existingDocument), pageNumberParamName, pageCode);
	}

	private void addDocument(PdfReader reader, String pageNumberParamName, PalioCode pageCode) throws PalioException {
		for(int i = 1; i <= reader.getNumberOfPages(); i++) {
			// The page size must be set before newPage so the new page takes the imported page's
			// size; pages added later keep the last size.
			document.setPageSize(reader.getPageSizeWithRotation(i));
			document.newPage();
			// The imported page is placed at the origin, filling the new page.
			pdf().getDirectContent().addTemplate(pdf().getImportedPage(reader, i), 0, 0);
			if(pageCode != null) {
				// The page number is set as a parameter before the code runs, so the code can read
				// which page it is on.
				if(pageNumberParamName != null) Palio.setParam(pageNumberParamName, Long.valueOf(i));
				PalioCompiler.execute(pageCode.code);
			}
		}
	}
}
