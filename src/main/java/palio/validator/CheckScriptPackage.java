/*
 * Checks whether compiled Groovy objects declare a package and reports each one that does not as a
 * ValidationResult. checkOneElement does the test for one object, while checkAll and checkByCode
 * look up objects through the instance and pass them to it.
 */
package palio.validator;

import groovy.lang.Script;

import java.util.LinkedList;
import java.util.List;

import org.codehaus.groovy.control.MultipleCompilationErrorsException;

import palio.Instance;
import palio.PalioException;
import palio.pelements.PObject;

/**
 * CheckScriptPackage object is used to check that Groovy element has package defined. 
 */

public class CheckScriptPackage {
    
    Instance instance;
    public static final String WARN_CODE = "noGroovyScriptPackage";
    
    public CheckScriptPackage(Instance instance){
        this.instance=instance;
    }
    
    /**
     * Returns only the failures, so the list is empty when every object passes.
     */
    public List<Object> checkAll() throws PalioException, InstantiationException, IllegalAccessException{
        List<Object> result = new LinkedList<>();
        for (PObject palioObject : instance.getPalioConnector().getAllObjects()) {
            ValidationResult validation = checkOneElement(palioObject);
            if (validation != null) {
                result.add(validation);
            }
        }
        return result;
    }

    public ValidationResult checkByCode(String code) throws PalioException, InstantiationException, IllegalAccessException {
        return checkOneElement(instance.getObject(instance.getElementByCodeCache().getObject(code)));
    }

    /**
     * Returns null for any object outside the Groovy family, and when compilation fails with
     * MultipleCompilationErrorsException.
     */
    public ValidationResult checkOneElement(PObject palioObject) throws InstantiationException, IllegalAccessException, PalioException {
        long languageTypeId = palioObject.getLanguageTypeId();
        String code = palioObject.getCode();
        Boolean checkResult = true;

        if (PObject.Type.getType(languageTypeId).getFamily() == PObject.TypeFamily.GROOVY) {
            try {
                Class gc = palioObject.getGroovyClass();
                Boolean instGc = false;
                // The package test runs only if the class can be instantiated; on any exception
                // checkResult stays true, so the object is treated as passing.
                try {
                    Object ogc = palioObject.getGroovyClass().newInstance();
                    instGc = ogc instanceof Script;
                    checkResult = gc.getPackage() != null;
                } catch (Exception e) {
                    instGc = false;
                }

            } catch (MultipleCompilationErrorsException e) {
            }
        }
        // A failure names the object by its code and carries WARN_CODE, with no extra parameter.
        return (!checkResult) ? new ValidationResult("No groovy script package","object",code,WARN_CODE,null) : null;
    }
    
}
