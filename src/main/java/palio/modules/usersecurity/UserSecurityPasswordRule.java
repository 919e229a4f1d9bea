/*
 * A password rule that ties a set of role ids to named count constraints and an optional age
 * constraint. testPassword passes only when every count constraint accepts the password, and age
 * checks are handed to the age constraint. generatePasswordForRule builds a candidate by
 * recursion: it appends a valid character for the first constraint whose minimum is unmet, and it
 * gives up when a maximum is exceeded. The candidate is then shuffled and tested again. One static
 * Random is shared by every instance for shuffling.
 */
package palio.modules.usersecurity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

import palio.modules.usersecurity.constraints.UserSecurityAgeConstraint;
import palio.modules.usersecurity.constraints.UserSecurityCountConstraint;
import palio.pelements.PUser;

public class UserSecurityPasswordRule {

    private Set<Long> roleIds = new HashSet<Long>();

    /**
     * Keyed by name, so adding a name again replaces the earlier constraint. HashMap order is
     * unspecified, so which constraint is checked first, or feeds characters first during
     * generation, is not fixed.
     */
    private Map<String, UserSecurityCountConstraint> countConstraints = new HashMap<String, UserSecurityCountConstraint>();

    private UserSecurityAgeConstraint ageConstraint;

    private Logger logger;

    public UserSecurityPasswordRule(Logger logger) {
        this.logger = logger;
    }

    public boolean testCountConstraint(String password, UserSecurityCountConstraint constraint) throws UserSecurityException {
        if (constraint != null) {
            logger.debug("Testing constraint: " + constraint.toString());
            return constraint.testPassword(password);
        }
        // A missing constraint counts as a pass, in this overload and in the name-based one.
        logger.warn("Testing null constraint, returning true.");
        return true;
    }

    public boolean testCountConstraint(String password, String constraintName) throws UserSecurityException {
        UserSecurityCountConstraint constraint = countConstraints.get(constraintName);
        if (constraint == null) {
            logger.warn("Constraint " + constraintName + "doesnt exist, returning true.");
            return true;
        }
        return testCountConstraint(password, constraint);
    }

    public boolean testPassword(String password) throws UserSecurityException {
        // A null password fails before any constraint is checked. A non-null password passes when
        // there are no constraints.
        if (password == null)
            return false;
        for (Map.Entry<String, UserSecurityCountConstraint> constraintEntry : countConstraints.entrySet()) {
            logger.debug("Testing constraint...");
            if (testCountConstraint(password, constraintEntry.getValue()) == false) {
                logger.debug("Testing constraint failed, omiting others.");
                return false;
            }
        }
        return true;
    }

    public boolean testUserPasswordAge(PUser user, Date currentDate) throws UserSecurityException {
        if (ageConstraint == null) {
            logger.warn("Age constraint doesnt exist, returning true.");
            return true;
        }
        return ageConstraint.testUserPasswordAge(user, currentDate);
    }

    /**
     * Returns the live set, so changes made by the caller alter which roles this rule matches.
     */
    public Set<Long> getRoleIds() {
        return roleIds;
    }

    public boolean hasRole(Long id) {
        return roleIds.contains(id);
    }

    public void addRole(Long id) {
        roleIds.add(id);
    }

    /**
     * A read-only view that still shows constraints added later through addConstraint.
     */
    public Map<String, UserSecurityCountConstraint> getConstraints() {
        return Collections.unmodifiableMap(countConstraints);
    }

    public void addConstraint(String name, UserSecurityCountConstraint constraint) {
        countConstraints.put(name, constraint);
    }

    public void setAgeConstraint(UserSecurityAgeConstraint constraint) {
        ageConstraint = constraint;
    }

    public String generatePasswordForRule() throws UserSecurityException {
        // The step may return null. shufflePassword keeps it null and testPassword(null) is false,
        // so failed generation surfaces as the exception below.
        String password = shufflePassword(generatePasswordStep(
                getConstraints().values(), ""));
        if (testPassword(password)) {
            return password;
        } else {
            throw new UserSecurityException("Constraints are preventing generate valid password. Check their integrity.");
        }
    }

    private String generatePasswordStep(Collection<UserSecurityCountConstraint> constraints, String candidate) throws UserSecurityException {
        // Recursion ends when the candidate is null or passes every constraint. Example: "min 2
        // digits" and "min 1 letter" turn "" into "1", then "12", then "12a", which passes. Each
        // appended character adds one call level.
        if ((candidate != null) && testPassword(candidate) == false) {
            try {
                for (UserSecurityCountConstraint constraint : constraints) {
                    // A maximum is checked before the minimum of the same constraint, so a
                    // character counted by several constraints can push one over its maximum and
                    // end generation.
                    if (violatesMaxBound(candidate, constraint)) {
                        logger.debug("PG: stop: " + constraint);
                        return null;
                    } else if (violatesMinBound(candidate, constraint)) {
                        logger.debug("PG: next: " + constraint);
                        return generatePasswordStep(constraints, candidate + constraint.getValidCharacter());
                    }
                }
                // Reached when the candidate fails testPassword but no constraint reports a min or
                // max violation, so no character can be chosen.
                logger.debug("PG: ????");
                return null;
            } catch(Exception e) {
                logger.debug("PG: gerr: " + e);
                return null;
            }
        }
        return candidate;
    }

    private String shufflePassword(String source){
        if(source == null) return null;

        // Draws a random remaining index for each position. For "ab1", drawing 2 and then 0 gives
        // "1a" and then "1ab". Character counts stay the same, and the result is tested again by
        // the caller.
        char prePerm[] = source.toCharArray();
        char postPerm[] = new char[prePerm.length];
 
        List<Integer> permDestinations = new ArrayList<Integer>(prePerm.length);

        for(int i=0; i < prePerm.length; i++){
            permDestinations.add(i);
        }
        
        for(int i=0; i < prePerm.length; i++){
            postPerm[i] = prePerm[permDestinations.remove(random.nextInt(permDestinations.size()))];
        }

        return new String(postPerm);
    }

    private boolean violatesMinBound(String text, UserSecurityCountConstraint constraint) {
        // A null bound means that side is unlimited.
        if (constraint.getMin() == null) return false;
        return constraint.count(text) < constraint.getMin();
    }

    private boolean violatesMaxBound(String text, UserSecurityCountConstraint constraint) {
        if (constraint.getMax() == null) return false;
        return constraint.count(text) > constraint.getMax();
    }

    private static Random random = new Random();

}
