/*
 * Receives iText document events and writes one info-level log line for each, through the logger
 * for the given instance and service name. Every line starts with the document ID. Nothing in the
 * document is changed, and each boolean callback returns true.
 */
package palio.modules.itext;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocListener;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Rectangle;

import palio.Instance;
import palio.Logger;

public class ITextDocumentLogger implements DocListener
{
    private final String    service;

    private final String    prefix;
    
    private final Instance  instance;

    public ITextDocumentLogger(final Instance instance, final String serviceName, final String documentID)
    {
        this.instance = instance;
        // A null ID gives an empty prefix, so lines start with the event name. Otherwise they
        // read, for example, "doc1: open".
        this.prefix = documentID != null ? documentID + ": " : "";
        this.service = serviceName;
    }

    @Override
    public void open()
    {
        // The logger is looked up again on every event rather than stored in a field.
        Logger.getLogger(instance, service).info(prefix + "open");
    }

    @Override
    public boolean setPageSize(final Rectangle rectangle)
    {
        // Floats are appended as text, for example "set page size: 595.0x842.0".
        Logger.getLogger(instance, service).info(prefix + "set page size: " + rectangle.getWidth() + "x" + rectangle.getHeight());
        return true;
    }

    @Override
    public boolean setMargins(final float left, final float right, final float top, final float bottom)
    {
        // Logged in the order left, right, top, bottom, joined by "x".
        Logger.getLogger(instance, service).info(
                new StringBuffer(prefix).append("set margins: ").append(left).append("x").append(right).append("x").append(
                        top).append("x").append(bottom).toString());
        return true;
    }

    @Override
    public boolean setMarginMirroring(final boolean marginMirroring)
    {
        Logger.getLogger(instance, service).info(prefix + "set margin mirroring: " + marginMirroring);
        return true;
    }

    @Override
    public boolean setMarginMirroringTopBottom(final boolean marginMirroringTopBottom)
    {
        Logger.getLogger(instance, service).info(prefix + "set margin mirroring Top Bottom: " + marginMirroringTopBottom);
        return true;
    }

    @Override
    public boolean newPage()
    {
        Logger.getLogger(instance, service).info(prefix + "new page");
        return true;
    }

    @Override
    public void setHeader(final HeaderFooter headerFooter)
    {
        Logger.getLogger(instance, service).info(prefix + "set header");
    }

    @Override
    public void resetHeader()
    {
        Logger.getLogger(instance, service).info(prefix + "reset header");
    }

    @Override
    public void setFooter(final HeaderFooter headerFooter)
    {
        Logger.getLogger(instance, service).info(prefix + "set footer");
    }

    @Override
    public void resetFooter()
    {
        Logger.getLogger(instance, service).info(prefix + "reset footer");
    }

    @Override
    public void resetPageCount()
    {
        Logger.getLogger(instance, service).info(prefix + "reset page count");
    }

    @Override
    public void setPageCount(final int page)
    {
        Logger.getLogger(instance, service).info(prefix + "set page count: " + page);
    }

    @Override
    public void close()
    {
        Logger.getLogger(instance, service).info(prefix + "close");
    }

    @Override
    public boolean add(final Element element) throws DocumentException
    {
        // Logs the element's class name by default, but a Chunk logs its text content instead.
        String value = element.getClass().getName();

        if (element instanceof Chunk)
        {
            value = ((Chunk) element).getContent();
        }

        Logger.getLogger(instance, service).info(prefix + "add: " + value);
        // Never throws despite the declared DocumentException.
        return true;
    }
}
