/*
 * Builds password rules from an XML configuration object. getXmlSource loads the object's text by
 * its code through the instance. buildFromDocument then reads each rule element and gathers role
 * ids, min/max count constraints and an optional age constraint into a UserSecurityPasswordRule.
 * Count constraints are matched against the names registered in UserSecurityCountConstraint and
 * created by reflection. The first rule that ends up with no roles becomes the default rule. One
 * XPath object is created on first use and shared by all builders through getXPath and
 * getAttribute.
 */
package palio.modules.usersecurity;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import evvotix.commons.builder.PalioObjectXmlGenericBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import palio.Instance;
import palio.PalioException;
import palio.modules.Palio;
import palio.modules.usersecurity.constraints.UserSecurityAgeConstraint;
import palio.modules.usersecurity.constraints.UserSecurityCountConstraint;

public class UserSecurityPasswordRulesXmlBuilder extends PalioObjectXmlGenericBuilder<UserSecurityPasswordRules> {

    /**
     * Registered count-constraint names, read when the builder is constructed; each name is used
     * as an element name under constraints.
     */
    private Set<String> minMaxConstraints = UserSecurityCountConstraint.getRegisteredConstraints().keySet();

    private Instance instance;

    private static XPath xpath;

    Logger logger;

    public UserSecurityPasswordRulesXmlBuilder(String objectCode, Instance instance) {
        super(objectCode);
        this.logger = palio.Logger.getLogger(instance, "userSecurity");
        this.instance = instance;
    }

    @Override
    protected UserSecurityPasswordRules buildFromDocument(Document document) {
        UserSecurityPasswordRules rules = new UserSecurityPasswordRules(logger);
        try {
             // The path is absolute, so only rule elements directly under a passwordRules root are
             // read; if there are none, an empty rules object is returned.
             NodeList rulesList = (NodeList) getXPath().evaluate("/passwordRules/rule", document, XPathConstants.NODESET);
             for (int a=0;a<rulesList.getLength();a++) {
                 logger.info("Rule read.");
                 Node ruleNode = rulesList.item(a);
                 UserSecurityPasswordRule rule = new UserSecurityPasswordRule(logger);

                 NodeList rolesList = (NodeList)getXPath().evaluate("./roles/role", ruleNode, XPathConstants.NODESET);
                 for (int b=0;b<rolesList.getLength();b++){
                     logger.info("  Role read.");
                     Node roleNode = rolesList.item(b);

                     Long roleId = Palio.toLong(getAttribute(roleNode, "id"));
                     String roleName = getAttribute(roleNode, "name");
                     logger.info("    name: " + roleName);

                     // A role without an id is looked up by name; a PalioException leaves roleId
                     // null, and the role is then skipped without a log entry.
                     if (roleId == null) {
                         try {
                             roleId = instance.getPalioConnector().getRole(roleName).getID();
                         } catch (PalioException pe){
                             //Unable to get role
                         }
                     }

                     logger.info("    id: " + roleId);

                     // Roles that cannot be resolved are dropped, so a rule whose roles all fail
                     // has no role ids and can still become the default below.
                     if (roleId != null) {
                         rule.addRole(roleId);
                     }
                 }

                 // multiple constraints
                 StringBuilder minMaxConstraintSelector = new StringBuilder();
                 // Joins the names into an XPath union; for example, registered names a and b give
                 // "./constraints/a | ./constraints/b".
                 for (String constraintName: minMaxConstraints) {
                     if (minMaxConstraintSelector.length() != 0){
                         minMaxConstraintSelector.append(" | ");
                     }
                     minMaxConstraintSelector.append("./constraints/");
                     minMaxConstraintSelector.append(constraintName);
                 }

                 // With no registered constraints the selector stays empty, which is not a valid
                 // expression, so the evaluation is skipped.
                 if (minMaxConstraintSelector.length() != 0) {
                 NodeList constraintsList = (NodeList)getXPath().evaluate(minMaxConstraintSelector.toString(), ruleNode, XPathConstants.NODESET);
                 for (int b=0;b<constraintsList.getLength();b++){
                     logger.info("  Constraint read.");
                     Node constraintNode = constraintsList.item(b);

                     String constrainName = constraintNode.getNodeName();
                     logger.info("    name: " + constrainName);

                     Long min = Palio.toLong(getAttribute(constraintNode, "min"));
                     Long max = Palio.toLong(getAttribute(constraintNode, "max"));

                     // The node name comes from the selector built from the registered names, so
                     // this lookup matches one of them; the null branch only logs a warning.
                     Class<? extends UserSecurityCountConstraint> constraintClass = UserSecurityCountConstraint.getRegisteredConstraints().get(constrainName);
                     if (constraintClass != null) {
                         try {
                             // Each registered class needs a public constructor taking (Long min,
                             // Long max). A missing attribute passes null. Any reflection or
                             // constructor failure is logged and only that constraint is skipped.
                             Constructor<? extends UserSecurityCountConstraint> constraintConstructor =
                                     constraintClass.getConstructor(new Class[]{Long.class, Long.class});
                             UserSecurityCountConstraint constraintInstance =
                                     constraintConstructor.newInstance(new Object[]{min, max});
                             
                             rule.addConstraint(constrainName, constraintInstance);
                             logger.info("    Constraint added: " + constraintInstance.toString());
                         } catch (Exception e) {
                             logger.error("    Constraint " + constrainName + " cannot be added error ocured: ", e);
                         }
                     } else {
                         logger.warn("    Constraint " + constrainName + " has no registered class.");
                     }
                 }
                 }

                 // Only the first age element is used; any further ones are ignored.
                 NodeList ageConstraintsList = (NodeList)getXPath().evaluate("./constraints/age", ruleNode, XPathConstants.NODESET);
                 if(ageConstraintsList.getLength() > 0) {
                     Node ageConstraintNode = ageConstraintsList.item(0);
                     try {
                         UserSecurityAgeConstraint ageConstraint = new UserSecurityAgeConstraint(Palio.toLong(getAttribute(ageConstraintNode, "max")));
                         rule.setAgeConstraint(ageConstraint);
                         logger.info("    Constraint added: " + ageConstraint.toString());
                     } catch (Exception e) {
                         logger.error("    Age constraint cannot be added error ocured: ", e);
                     }
                 }

                 // Rules are checked in document order, so the first roleless rule becomes the
                 // default. It is still added to the list like every other rule.
                 if ((rules.getDefaultRule() == null) && (rule.getRoleIds().isEmpty())) {
                     logger.info("  Used as default.");
                     rules.setDefaultRule(rule);
                 }

                 rules.addRule(rule);
             }
        } catch (XPathExpressionException e) {
            logger.error("Configuration builder error ocured: " ,e);
            return null;
        }
        return rules;
    }

    @Override
    protected InputSource getXmlSource() {
        try {
            logger.info("Configuration object code: " + getObjectCode());
            // The looked-up id is only logged; the same lookup runs again on the next lines to
            // fetch the object.
            Long id = instance.getElementByCodeCache().getElementByCode(2, getObjectCode());
            logger.debug("Configuration object id: " + id);
            String content = instance.getObject(instance.getElementByCodeCache().getElementByCode(2, getObjectCode())).getTag();
            logger.debug("Configuration object content:\n" + content);
            return new InputSource(new StringReader(content));
        } catch (Exception ex) {
            throw new RuntimeException("Unable to load evvoTix object content");
        }
    }

    /**
     * Creates the XPath object on first call under a class lock, rechecked inside the lock, and
     * returns the same object afterwards.
     */
    private static XPath getXPath(){
        if(UserSecurityPasswordRulesXmlBuilder.xpath == null){
            synchronized(UserSecurityPasswordRulesXmlBuilder.class) {
                if(UserSecurityPasswordRulesXmlBuilder.xpath == null) {
                    UserSecurityPasswordRulesXmlBuilder.xpath = XPathFactory.newInstance().newXPath();
                }
            }
        }
        return UserSecurityPasswordRulesXmlBuilder.xpath;
    }

    /**
     * Evaluating an absent attribute as a string gives an empty string, so both missing and empty
     * attributes come back as null.
     */
    private static String getAttribute(Node node, String attributeName) throws XPathExpressionException{
        String value = getXPath().evaluate("@" + attributeName, node);
        return (value != null && !value.equals("")) ? value : null;
    }

}
