/*
 * Base class for definition elements read from XML nodes. It keeps the owning process and the
 * node's comment, then calls the subclass's load during construction. XPath failures become
 * HetmanException.
 */
package palio.modules.hetman;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.ProcessException;
import palio.resources.PResources;

public abstract class ProcessElement {

    private final Process process;
    private final String comment;

    public ProcessElement(Process process, Node def) throws HetmanException, ProcessException, PalioException {
        try {
            this.process = process;
            this.comment = ConfigUtils.getComment(def);
            load(def);
        }
        catch(XPathExpressionException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.DefinitionParserException"), ex);
        }
    }

    /**
     * Runs inside the superclass constructor, before subclass field initializers. A value that
     * load sets on a field with an initializer is overwritten afterwards.
     */
    protected abstract void load(Node def) throws XPathExpressionException, HetmanException, ProcessException, PalioException;

    public Process getProcess() {
        return process;
    }

    public String getComment() {
        return comment;
    }
}
