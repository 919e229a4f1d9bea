/*
 * Exposes PDF building to Palio scripts. Each operation looks up the ITextDocument stored for the
 * current Instance under the key "itext.ITextDocument" and passes the call to it. A createDocument
 * overload must run first, and each one replaces any document already stored for that instance.
 * Block-style calls (paragraph, table, cell, list, list item, header, footer) call a start method,
 * execute nested PalioCode, then call the matching stop method, so that calls made inside the code
 * go into the element that is open. closeDocument hands back the finished bytes.
 */
package palio.modules;

import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.itext.ITextDocument;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Implementing Constants lets the font overloads use LONG_ZERO without qualification.
 */
public final class IText extends Module implements Constants {
    public static final String VERSION = "1.3.10";
    /**
     * Used only as the target object for the reflective field reads in createDocument. PageSize
     * sizes are static fields, and Field.get ignores its argument for static fields.
     */
    private static final PageSize pageSize = new PageSize();
    
    static {
        // Runs when the class loads and registers this module under the script name "itext".
        ModuleManager.registerModule("itext", IText.class, 2);
    }
    
    @SuppressWarnings("rawtypes")
	public IText(Instance instance, Properties parameters) {
        super(instance, parameters);
    }
    @Override
    public String getVersion() {
        return VERSION;
    }
    
    /**
     * Default page is A4 portrait. The new document overwrites whatever document the current
     * instance already held.
     */
    public final void createDocument() throws DocumentException {
        Instance.getCurrent().setModuleData("itext.ITextDocument",
                new ITextDocument(instance, PageSize.A4));
    }
    /**
     * Works like the three-argument variant below, but also hands the type string to the
     * ITextDocument constructor.
     */
    public final void createDocument(String size, Boolean portrait, Object backgroundColor, String type)
            throws PalioException {
        try {
            // The size must exactly match a public field name of PageSize, for example "A4". The
            // copy constructor means the background colour and rotation below act on a new
            // Rectangle and not on the shared constant.
            Rectangle rectangle = new Rectangle((Rectangle) PageSize.class.getField(size).get(pageSize));
            if(backgroundColor != null)
                rectangle.setBackgroundColor(ITextDocument.extractColor(backgroundColor));
            Instance.getCurrent().setModuleData(
                "itext.ITextDocument",
                new ITextDocument(instance,
                 portrait ? rectangle : rectangle.rotate(), type));
        } catch(Exception e) {
            throw new PalioException("no field: " + size);
        }
    }
    /**
     * The short overloads pass null for both the page-number parameter name and the page code, so
     * no per-page script is supplied.
     */
    public final void addDocument(byte[] existingDocument) throws DocumentException, IOException, PalioException {
        getITextDocument().addDocument(existingDocument, null, null);
    }
    /**
     * Both extra arguments are passed through unchanged; ITextDocument decides how the page code
     * and parameter name are used.
     */
    public void addDocument(byte[] existingDocument, String pageNumberParamName, 
    		@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) PalioCode pageCode) throws IOException, DocumentException, PalioException {
        getITextDocument().addDocument(existingDocument, pageNumberParamName, pageCode);
    }
    public final void addDocument(String existingDocument) throws DocumentException, IOException, PalioException {
        getITextDocument().addDocument(existingDocument, null, null);
    }
    public void addDocument(String existingDocument, String pageNumberParamName, 
    		@PalioParam(meaning=PalioParamMeaning.PAGE_CODE) PalioCode pageCode) throws IOException, DocumentException, PalioException {
        getITextDocument().addDocument(existingDocument, pageNumberParamName, pageCode);
    }

    /**
     * Reading is delegated to the current document, so createDocument must have been called even
     * though only existing content is read.
     */
    public Object[] readDocument(String existingDocument) throws IOException {
    	return getITextDocument().readDocument(existingDocument);
    }
    public Object[] readDocument(byte[] existingDocument) throws IOException {
    	return getITextDocument().readDocument(existingDocument);
    }
    /**
     * x and y give the placement. The matrix is optional, and the three-argument form sends null.
     * The template is typically a value returned earlier, such as one from createBarcode.
     */
    public void addTemplate(Long x, Long y, Object[] transformMatrix, Object template) {
        getITextDocument().addTemplate(x, y, transformMatrix, template);
    }
    public void addTemplate(Long x, Long y, Object template) {
        getITextDocument().addTemplate(x, y, null, template);
    }
    public final void createDocument(String size, Boolean portrait) throws PalioException {
        // Passes a null colour, so the page keeps the Rectangle's default background.
        createDocument(size, portrait, null);
    }
    public final void createDocument(String size, Boolean portrait, Object backgroundColor) throws PalioException {
        try {
            Rectangle rectangle = new Rectangle((Rectangle) PageSize.class.getField(size).get(pageSize));
            if(backgroundColor != null)
                rectangle.setBackgroundColor(ITextDocument.extractColor(backgroundColor));
            Instance.getCurrent().setModuleData(
                "itext.ITextDocument",
                new ITextDocument(instance,
                 portrait ? rectangle : rectangle.rotate()));
        } catch(Exception e) {
            throw new PalioException("no field: " + size);
        }
    }
    public final void createDocument(String size, String orientation) throws PalioException {
        createDocument(size, orientation, null);
    }
    /**
     * The orientation check is case-sensitive: only "PORTRAIT" or "LANDSCAPE" is accepted.
     * "portrait" or null throws here, before any page size is looked up.
     */
    public final void createDocument(String size, String orientation, Object backgroundColor) throws PalioException {
        if("PORTRAIT".equals(orientation))
            createDocument(size, Boolean.TRUE, backgroundColor);
        else if("LANDSCAPE".equals(orientation))
            createDocument(size, Boolean.FALSE, backgroundColor);
        else throw new PalioException("invalid orientation: " + orientation);
    }
    public final void createDocument(Long width, Long height) throws DocumentException, PalioException {
        createDocument(width, height, null);
    }
    public final void createDocument(Long width, Long height, Object backgroundColor)
            throws DocumentException, PalioException {
        // Long sizes become floats in iText user units (points, 1/72 inch). For example, width 595
        // and height 842 give the same page as A4 portrait.
        Rectangle rectangle = new Rectangle(width.floatValue(), height.floatValue());
        if(backgroundColor != null)
            rectangle.setBackgroundColor(ITextDocument.extractColor(backgroundColor));
        Instance.getCurrent().setModuleData("itext.ITextDocument", new ITextDocument(instance, rectangle));
    }
    public void logDocumentEvents(String serviceName, String documentID) {
        getITextDocument().logEvents(serviceName, documentID);
    }
    public void openDocument() {
        getITextDocument().open();
    }
    /**
     * The mirroring flag goes to ITextDocument together with the four margins.
     */
    public void setMargins(Long leftMargin, Long rightMargin, Long topMargin, Long bottomMargin, Boolean mirroring) {
        getITextDocument().setMargins(leftMargin, rightMargin, topMargin, bottomMargin, mirroring);
    }
    public void setMetaData(String author, String title) {
        // Subject and keywords are sent as null when only author and title are given.
        getITextDocument().setMetaData(author, title, null, null);
    }
    public void setMetaData(String author, String title, String subject, String keywords) {
        getITextDocument().setMetaData(author, title, subject, keywords);
    }
    public void setFontEmbedding(Boolean embedding) {
        getITextDocument().setFontEmbedding(embedding);
    }
    public Boolean getFontEmbedding() {
        return getITextDocument().getFontEmbedding();
    }
    public void setDefaultEncoding(String encoding) {
        getITextDocument().setDefaultEncoding(encoding);
    }
    public String getDefaultFontEncoding() {
        return getITextDocument().getDefaultFontEncoding();
    }
    public Long getPageNumber() {
        return getITextDocument().getPageNumber();
    }
    public Long getTableTotalHeight() throws PalioException, DocumentException {
        return getITextDocument().getTableTotalHeight();
    }
    public final void setFont(String fontName, Long size) throws DocumentException, IOException {
        // The style is LONG_ZERO, meaning no style bits. Encoding, embedding and colour are null,
        // leaving those choices to ITextDocument.
        getITextDocument().setFont(fontName, null, null, size, LONG_ZERO, null);
    }
    public final void setFont(String fontName, Long size, Long style) throws DocumentException, IOException {
        getITextDocument().setFont(fontName, null, null, size, style, null);
    }
    public final void setFont(String fontName, Long size, Long style, Object[] color)
            throws DocumentException, IOException {
        getITextDocument().setFont(fontName, null ,null, size, style, color);
    }
    public final void setFont(String fontName, String encoding, Boolean embedded, Long size, Long style,
            Object[] color) throws DocumentException, IOException {
        getITextDocument().setFont(fontName, encoding, embedded, size, style, color);
    }

    public final void setCustomFont(String fontPath, String encoding, Boolean embedded, Long size, Long style,
            Object[] color) throws DocumentException, IOException {
    	// Goes to the same ITextDocument.setFont as the named-font overloads; the path simply
    	// takes the place of the font name.
    	getITextDocument().setFont(fontPath, encoding, embedded, size, style, color);
    }

    public final void setTextBackground(Object[] color) {
        getITextDocument().setTextBackground(color);
    }
    public void setTableKeepTogether(Boolean keepTogether) throws PalioException, DocumentException {
        getITextDocument().setTableKeepTogether(keepTogether);
    }
    public void addPrintDialog() {
        getITextDocument().addPrintDialog();
    }
    public final void addParagraph(PalioCode innerCode) throws DocumentException, PalioException {
        // Chooses the PalioCode overload with null alignment and null extra parameters.
        addParagraph(null, null, innerCode);
    }
    public final void addParagraph(String text) throws DocumentException, PalioException {
        // The cast is needed because with two nulls the call would match both (Long, Object[],
        // String) and (Long, Long, String). The cast picks the former.
        addParagraph(null, (Object[])null, text);
    }
    public final void addParagraph(Long alignment, PalioCode innerCode) throws DocumentException, PalioException {
        addParagraph(alignment, null, innerCode);
    }
    public final void addParagraph(Long alignment, String text) throws DocumentException, PalioException {
        addParagraph(alignment, (Object[])null, text);
    }
    public final void addParagraph(Long alignment, Long leading, String text) throws DocumentException, PalioException {
        // The leading value is wrapped as the only element of extraParams, so it sits in the first
        // extra-parameter slot.
        addParagraph(alignment, new Object[] {leading}, text);
    }
    public final void addParagraph(Long alignment, Object[] extraParams, PalioCode innerCode)
            throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        // Start, execute, stop must happen in this order. Text added by innerCode's nested calls
        // lands in this paragraph only while it is open.
        doc.startParagraph(alignment, extraParams);
        PalioCompiler.execute(innerCode.code);
        doc.stopParagraph();
    }
    public final void addParagraph(Long alignment, Object[] extraParams, String text)
            throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        doc.startParagraph(alignment, extraParams);
        // A null text rise means plain baseline text.
        doc.addText(text, null);
        doc.stopParagraph();
    }
    public final void addTable(Long columnCount, Long alignment, PalioCode innerCode) throws DocumentException, PalioException {
        addTable(columnCount, alignment, (Object[])null, innerCode);
    }
    public final void addTable(Long columnCount, Long alignment, Long widthPercentage, PalioCode innerCode) throws DocumentException, PalioException {
        // The width percentage is wrapped as the first extra parameter, the same slot the Object[]
        // overload expects.
        addTable(columnCount, alignment, new Object[] {widthPercentage}, innerCode);
    }
    public final void addTable(Long columnCount, Long alignment, Object[] extraParams, PalioCode innerCode)
            throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        // Cells added by innerCode fill this table between startTable and stopTable; columnCount
        // sets how many cells make a row.
        doc.startTable(columnCount, alignment, extraParams);
        PalioCompiler.execute(innerCode.code);
        doc.stopTable();
    }
    public final void addTableCell(Long border, Long borderWidth, String text) throws PalioException {
        // Cell parameters are positional: border first, then border width, then colspan, as in the
        // four-argument overloads below.
        getITextDocument().addTableCell(new Object[] {border, borderWidth}, text);
    }
    public final void addTableCell(Long border, String text) throws PalioException {
        getITextDocument().addTableCell(new Object[] {border}, text);
    }
    public final void addTableCell(String text) throws PalioException {
        getITextDocument().addTableCell(null, text);
    }
    public final void addTableCell(Object[] params, PalioCode innerCode) throws PalioException {
        ITextDocument doc = getITextDocument();
        // Content produced by innerCode goes into this cell until stopTableCell closes it.
        doc.startTableCell(params);
        PalioCompiler.execute(innerCode.code);
        doc.stopTableCell();
    }
    public final void addTableCell(Long border, Long borderWidth, Long colspan, PalioCode innerCode) throws PalioException {
        addTableCell(new Object[] {border, borderWidth, colspan}, innerCode);
    }
    public final void addTableCell(Object[] params, String text) throws PalioException {
        getITextDocument().addTableCell(params, text);
    }
    public final void addTableCell(Long border, Long borderWidth, Long colspan, String text) throws PalioException {
        getITextDocument().addTableCell(new Object[] {border, borderWidth, colspan}, text);
    }
    public final void addTableCells(Long count, Object[] params, String text) throws PalioException {
        ITextDocument doc = getITextDocument();
        // Adds count identical cells, counting down from count. A count of zero or less adds
        // nothing, and a null count throws on intValue.
        for(int i = count.intValue(); i > 0; i--) doc.addTableCell(params, text);
    }
    public final void addTableCells(Long count, String text) throws PalioException {
        ITextDocument doc = getITextDocument();
        for(int i = count.intValue(); i > 0; i--) doc.addTableCell(null, text);
    }
    public final void addTableCells(Object[] params, Object[] cells) throws PalioException {
        ITextDocument doc = getITextDocument();
        // Each entry becomes its own cell with the same params. A null entry is passed as null
        // text, and any other entry is passed as its toString() value.
        for(Object cell: cells) doc.addTableCell(params, cell != null ? cell.toString() : null);
    }
	public final void addTableRow(Object[] params, Object[] cells) throws PalioException {
		// The row is built by ITextDocument from the params and cell array in one call.
		getITextDocument().addTableRow(params, cells);
	}
	public final void setColumnWidths(Object[] relativeWidths)  throws DocumentException, PalioException {
		getITextDocument().setColumnWidths(relativeWidths);
	}
	public final void setHeader(Long columnCount, PalioCode innerCode) throws PalioException {
        ITextDocument doc = getITextDocument();
        // The column count is sent to both start and stop. stopHeader also receives the code
        // itself, after it has been executed once here.
        doc.startHeader(columnCount);
        PalioCompiler.execute(innerCode.code);
        doc.stopHeader(columnCount, innerCode);
    }
	public final void setFooter(Long columnCount, PalioCode innerCode) throws PalioException {
        ITextDocument doc = getITextDocument();
        // Same protocol as setHeader, applied to the footer.
        doc.startFooter(columnCount);
        PalioCompiler.execute(innerCode.code);
        doc.stopFooter(columnCount, innerCode);
    }
    public void addList(String type, Long symbolIndent, Object[] extraParams, Object[] elements)
            throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        doc.startList(type, symbolIndent, extraParams);
        // Each element's toString() becomes one list entry, so every element must be non-null
        // here. The LinkedList overload instead maps null to an empty string.
        for(Object element: elements) doc.addText(element.toString(), null);
        doc.stopList();
    }
    
    @SuppressWarnings("unchecked")
	public void addList(String type, Long symbolIndent, Object[] extraParams, LinkedList elements)
            throws DocumentException, PalioException {
        // A null index makes the five-argument overload use position 0 for array elements.
        addList(type, symbolIndent, extraParams, elements, null);
    }
    
    public void addList(String type, Long symbolIndent, Object[] extraParams, 
    		PalioCode innerCode) throws PalioException, DocumentException {
    	ITextDocument doc = getITextDocument();
        // List items added by innerCode, for example through addListItem, go into this list until
        // stopList.
        doc.startList(type, symbolIndent, extraParams);
        PalioCompiler.execute(innerCode.code);
        doc.stopList();
    }

	public void addListItem(Long alignment, Object[] extraParams, String text) throws PalioException {
		getITextDocument().addListItem(alignment, extraParams, text);
	}
    public void addListItem(Long alignment, Object[] extraParams,
    		PalioCode innerCode) throws PalioException {
		ITextDocument doc = getITextDocument();
		// Text added by innerCode goes into this item between startListItem and stopListItem.
		doc.startListItem(alignment, extraParams);
		PalioCompiler.execute(innerCode.code);
		doc.stopListItem();
	}
    public void addListItem(Long alignment, String text) throws PalioException {
		getITextDocument().addListItem(alignment, null, text);
	}
    public void addListItem(Long alignment,
    		PalioCode innerCode) throws PalioException {
		ITextDocument doc = getITextDocument();
		doc.startListItem(alignment, null);
		PalioCompiler.execute(innerCode.code);
		doc.stopListItem();
	}
    
    @SuppressWarnings("rawtypes")
	public void addList(String type, Long symbolIndent, Object[] extraParams, LinkedList elements, Long elementIndex)
            throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        doc.startList(type, symbolIndent, extraParams);
        Iterator i = elements.iterator();
        // The index only matters for elements that are Object[]. Other elements are shown as they
        // are.
        int index = elementIndex != null ? elementIndex.intValue() : 0;
        String s;
    	Object element;
        while(i.hasNext())
        {
        	element = i.next();
        	if(element instanceof Object[])
        		element = ((Object[])element)[index];
        	// A null element or null column value becomes an empty entry rather than an error.
        	s = element != null ? element.toString() : "";
        	doc.addText(s, null);
        }
        doc.stopList();
    }
	public void addText(Long x, Long y, String text) {
		getITextDocument().addText(x, y, null, text);
	}
    public void addText(Long x, Long y, Object[] transformMatrix, String text) {
        getITextDocument().addText(x, y, transformMatrix, text);
    }
	public void addTextAligned(Long x, Long y, String text, Long alignment, Long rotation, Boolean kerned) {
		// Null alignment and rotation become 0, and a null kerned flag becomes false, so scripts
		// may leave any of them out.
		getITextDocument().addTextAligned(x, y, text,
				alignment == null ? 0L : alignment.longValue(),
				rotation == null ? 0L : rotation.longValue(),
				kerned == null ? false : kerned);
	}
    public final void addText(String text) throws DocumentException, PalioException {
    	getITextDocument().addText(text, null);
    }
    public final void addText(Long count, String text) throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        // The same text is repeated count times, and a count of zero or less adds nothing.
        for(int i = count.intValue(); i > 0; i--) doc.addText(text, null);
    }
    public final void addText(String text, Long textRise) throws DocumentException, PalioException {
    	getITextDocument().addText(text, textRise);
    }
    public final void addText(Long count, String text, Long textRise) throws DocumentException, PalioException {
        ITextDocument doc = getITextDocument();
        for(int i = count.intValue(); i > 0; i--) doc.addText(text, textRise);
    }
    public final void addImage(String url, Object[] extraParams) throws
        DocumentException, IOException, NoSuchFieldException, PalioException {
        // A null URL is ignored without touching the document, so it needs no current document.
        if(url == null)
            return;
        getITextDocument().addImage(url, extraParams);
    }
    public final void addImage(byte[] image, Object[] extraParams) throws
    	DocumentException, IOException, NoSuchFieldException, PalioException {
    	if(image == null)
    		return;
    	getITextDocument().addImage(image, extraParams);
    }

	public Object createBarcode(String code, String type) throws PalioException {
		// Returns null for missing input before the document is looked up. A non-null result is a
		// template that can be passed to addTemplate.
		if(code == null || type == null)
        	return null;
        return getITextDocument().createBarcodeTemplate(code, type, null, null);
	}
    public Object createBarcode(String code, String type, Object[] barParams, Object[] textParams) throws PalioException {
    	if(code == null || type == null)
    		return null;
    	return getITextDocument().createBarcodeTemplate(code, type, barParams, textParams);
    }
	public void setStrictImageSequence(Boolean strict) {
		// A null flag leaves the current setting unchanged.
		if(strict == null)
			return;
		getITextDocument().setStrictImageSequence(strict);
	}
    public void newPage() throws PalioException, DocumentException {
    	getITextDocument().newPage();
    }
    public final byte[] closeDocument() {
    	// The bytes come from ITextDocument.close; the module-data entry itself is not cleared
    	// here.
    	return getITextDocument().close();
    }
    private ITextDocument getITextDocument() {
        // Every delegating method depends on this lookup, and the cast assumes the stored value
        // was put there by one of the createDocument overloads.
        return (ITextDocument) Instance.getCurrent().getModuleData("itext.ITextDocument");
    }

    /**
     * Merges PDF documents in one document specified in parameter by an array containing PDF documents as arrays of bytes.
     * 
     * @param pdfs_byte		List of PDF documents to merge 
     * @return				byte array containing the document resulting from merging
     * @throws PalioException
     */
    public byte[] mergePDFs(LinkedList<byte[]> pdfs_byte) throws PalioException {
		getITextDocument();
    	// The merge is a static helper that works only on the given byte arrays and is independent
    	// of the document built with createDocument.
    	return ITextDocument.mergePDFs(pdfs_byte);		
	}
}
