/*
 * Carries one validation finding: a message, the kind and id of the resource it concerns, a
 * warning code and an extra parameter. Values come from the five-argument constructor or the
 * setters, and are read back one by one or together through asMap.
 */
package palio.validator;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationResult {
    private String message;
    private String resourceKind;
    private String resourceId;
    private String warnCode;
    private String extraParam;

    /**
     * Leaves every field null until the setters fill them.
     */
    public ValidationResult() {
    }

    public ValidationResult(String message, String resourceKind, String resourceId, String warnCode, String extraParam) {
        this.message = message;
        this.resourceKind = resourceKind;
        this.resourceId = resourceId;
        this.warnCode = warnCode;
        this.extraParam = extraParam;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public void setResourceKind(String resourceKind) {
        this.resourceKind = resourceKind;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getWarnCode() {
        return warnCode;
    }

    public void setWarnCode(String warnCode) {
        this.warnCode = warnCode;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    /**
     * Builds a new LinkedHashMap on each call, so keys keep the fixed order message, resourceKind,
     * resourceId, warnCode, extraParam, and unset fields still appear with null values.
     */
    public Map<String, String> asMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("message",message);        
        map.put("resourceKind",resourceKind);
        map.put("resourceId",resourceId);
        map.put("warnCode",warnCode);        
        map.put("extraParam",extraParam);
        return map;
    }
    
}
