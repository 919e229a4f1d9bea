/*
 * Draws optional header and footer tables on every PDF page as iText page events. At page start it
 * runs any stored header Palio code between doc.startHeader and doc.stopHeader, then draws the
 * head table. At page end it does the same for the footer. Errors from either step are rethrown
 * unchecked, because these event methods cannot throw checked exceptions.
 */
package palio.modules.itext;

import com.lowagie.text.Document;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

public class HeaderFooterPageEvent extends PdfPageEventHelper
{
    /**
     * Tables drawn on each page; a null table is skipped.
     */
    private PdfPTable      head = null;
    private PdfPTable      foot = null;
    /**
     * Code run before drawing, only when the matching column count is also set.
     */
    private PalioCode headPC = null;
    private PalioCode footPC = null;
    private Long headNumColumns = null;
    private Long footNumColumns = null;

    /**
     * Must be set through setITextDocument before any page event fires with Palio code and a
     * column count configured, since it is then dereferenced without a check.
     */
    private ITextDocument  doc  = null;

    /**
     * @param head The header
     * @param foot The footer
     */
    public HeaderFooterPageEvent(final PdfPTable head, final PdfPTable foot)
    {
        this.head = head;
        this.foot = foot;
    }

    public void setHeadNumColumns(final Long numColumns)
    {
        headNumColumns = numColumns;
    }

    public void setFootNumColumns(final Long numColumns)
    {
        footNumColumns = numColumns;
    }

    public void setHeadPalioCode(final PalioCode headPC)
    {
        this.headPC = headPC;
    }

    public void setFootPalioCode(final PalioCode footPC)
    {
        this.footPC = footPC;
    }

    void setITextDocument(final ITextDocument doc)
    {
        this.doc = doc;
    }

    /**
     * Retrieves footer
     * 
     * @return The footer
     */
    public PdfPTable getFoot()
    {
        return foot;
    }

    /**
     * Sets the footer
     * 
     * @param foot The footer
     */
    public void setFoot(final PdfPTable foot)
    {
        this.foot = foot;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lowagie.text.pdf.PdfPageEventHelper#onEndPage(com.lowagie.text.pdf
     * .PdfWriter, com.lowagie.text.Document)
     */
    @Override
    public void onEndPage(final PdfWriter writer, final Document document)
    {
        try
        {
            // Both values are required; with either one null, no code runs and only the table is
            // drawn.
            if ((footPC != null) && (footNumColumns != null))
            {
                doc.startFooter(footNumColumns);
                PalioCompiler.execute(footPC.code);
                doc.stopFooter();
            }

            final Rectangle pageSize = document.getPageSize();

            if (foot != null)
            {
                // The width fills the space between the margins, e.g. 595 page width with 36-point
                // margins gives 523.
                foot.setTotalWidth(pageSize.getWidth() - document.leftMargin() - document.rightMargin());
                // The y value is the table's top edge, so the footer hangs below the content area
                // inside the bottom margin; rows 0 to -1 write every row.
                foot.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin(), writer.getDirectContent());
            }
        }
        catch (final Exception e)
        {
            throw new ExceptionConverter(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lowagie.text.pdf.PdfPageEventHelper#onStartPage(com.lowagie.text.
     * pdf.PdfWriter, com.lowagie.text.Document)
     */
    @Override
    public void onStartPage(final PdfWriter writer, final Document document)
    {
        try
        {
            if ((headPC != null) && (headNumColumns != null))
            {
                doc.startHeader(headNumColumns);
                PalioCompiler.execute(headPC.code);
                doc.stopHeader();
            }

            final Rectangle pageSize = document.getPageSize();

            if (head != null)
            {
                // The width must be set before getTotalHeight below, since row heights depend on
                // it.
                head.setTotalWidth(pageSize.getWidth() - document.leftMargin() - document.rightMargin());
                // Adding the table height lifts the top edge so the bottom edge rests on the
                // content top, e.g. 842 - 72 + 40 puts the top at 810 and the bottom at 770.
                head.writeSelectedRows(0, -1, document.leftMargin(), pageSize.getHeight() - document.topMargin()
                                                                     + head.getTotalHeight(), writer.getDirectContent());
            }
        }
        catch (final Exception e)
        {
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Retrieves header
     * 
     * @return The header
     */
    public PdfPTable getHead()
    {
        return head;
    }

    /**
     * Sets the header
     * 
     * @param head The header
     */
    public void setHead(final PdfPTable head)
    {
        this.head = head;
    }
}
