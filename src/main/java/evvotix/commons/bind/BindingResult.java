/*
 * Collects the binding faults for one target object, which may have an optional name. The fault
 * list is created on the first addFault, so getFaults returns null until a fault is added.
 */
package evvotix.commons.bind;

import java.util.ArrayList;
import java.util.List;

/**
 * BindingResult models a set of BindingFaults encountered during binding.
 */
public class BindingResult {

    private final Object       target;
    private final String       targetName;
    private List<BindingFault> faults;

    public BindingResult(Object target, String targetName) {
        this.target     = target;
        this.targetName = targetName;
    }

    public BindingResult(Object target) {
        this(target, null);
    }

    public Object getTarget() {
        return target;
    }

    public String getTargetName() {
        return targetName;
    }

    public List<BindingFault> getFaults() {
        return faults;
    }

    public void addFault(BindingFault fault) {
        if (faults == null) {
            faults = new ArrayList<BindingFault>();
        }
        faults.add(fault);
    }

    /**
     * True when no fault was ever added; the null check handles the list never being created.
     */
    public Boolean bindingSuccessful() {
        return faults == null || faults.isEmpty();
    }
}
