/*
 * Holds the named set of transitions that share a group element, plus an optional form built from
 * that element's @form attribute. State.completeDefinition creates one group per distinct name and
 * appends each grouped transition in document order.
 */
package palio.modules.hetman;

import java.util.LinkedList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.objects.TransitionsGroupForm;
import palio.resources.PResources;

public class TransitionsGroup {
    
    private final String name;

    private final TransitionsGroupForm form;

    private final LinkedList<Transition> transitions = new LinkedList<Transition>();
    
    private static final String XPATH_FORM = "@form";

    public TransitionsGroup(Process process, String name, Node node) throws HetmanException {
        try {
        	this.name = name;
            // form
            String formObjectCode = ConfigUtils.getXPath().evaluate(XPATH_FORM, node);
            // A missing @form evaluates to an empty string, so in that case the group has no form
            // and getForm returns null.
            if (formObjectCode != null && !formObjectCode.equals("")) {
                form = new TransitionsGroupForm(process, this, formObjectCode);
            } else {
                form = null;
            }
        } catch (XPathExpressionException ex) {
            throw new HetmanException(PResources.get("Module.Hetman.Error.DefinitionParserException"), ex);
        }
    }


    public TransitionsGroupForm getForm() {
        return form;
    }


    public String getName() {
        return name;
    }
    
    public void addTransition(Transition transition) {
    	transitions.add(transition);
    }
    
    /**
     * Returns the live list, so changes made by callers affect the group itself.
     */
    public LinkedList<Transition> getTransitions() {
		return transitions;
	}

}
