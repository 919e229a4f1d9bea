/*
 * Holds role-bound password rules and a configured default rule, and chooses which rules apply to
 * a set of roles. Password and age checks run every rule sharing at least one role with the given
 * roles and stop at the first failure. When no rule matches, they fall back to the configured
 * default rule, then to the module default in UserSecurity, and otherwise pass. Generation uses
 * only the first matching rule, with the same fallback, and returns null when no default exists.
 */
package palio.modules.usersecurity;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import palio.modules.UserSecurity;
import palio.pelements.PUser;

public class UserSecurityPasswordRules {

    /**
     * The rule class shown defines no equals, so only the same instance is deduplicated. Order is
     * unspecified, which makes the "first" matching rule in generation arbitrary when several
     * match.
     */
    private Set<UserSecurityPasswordRule> rules = new HashSet<UserSecurityPasswordRule>();

    private UserSecurityPasswordRule defaultRule = null;

    private Logger logger;

    public UserSecurityPasswordRules(Logger logger) {
        this.logger = logger;
    }

    public boolean testPasswordRules(String password) throws UserSecurityException {
        // The configured default wins over the module default, which is read from the static field
        // on every call.
        if (defaultRule != null) {
            logger.debug("Testing configuration default rule.");
            return defaultRule.testPassword(password);
        } else if (UserSecurity.DEFAULR_MODULE_PASSWORD_RULE != null) {
            logger.debug("Testing module default rule.");
            return UserSecurity.DEFAULR_MODULE_PASSWORD_RULE.testPassword(password);
        } else {
            logger.warn("No default rule, returning true.");
            return true;
        }
    }

    public boolean testPasswordRules(String password, Collection<Long> roleIds) throws UserSecurityException {
        logger.debug("Testing rules.");
        long rulesTested = 0;

        // Null or empty roles skip straight to the default rules.
        if ((roleIds != null) && !(roleIds.isEmpty())) {
            for (UserSecurityPasswordRule rule : rules) {
                 if (CollectionUtils.containsAny(rule.getRoleIds(), roleIds)) {
                     rulesTested++;
                     if (rule.testPassword(password) == false) {
                         return false;
                     }
                 }
            }
        }

        logger.debug("Rules tested: " + rulesTested);

        // Example: roles {3} against rules with roles {1,2} and {5} match nothing, so the default
        // decides. If a matching rule passes, the result is true and the defaults are never
        // consulted.
        if (rulesTested == 0) {
           return testPasswordRules(password);
        } else {
            return true;
        }
    }

    public boolean testUserPasswordAge(PUser user, Date currentDate) throws UserSecurityException {
        logger.debug("Testing age rules.");
        // A null user is an error, not a failed check.
        if (user == null) {
            throw new UserSecurityException("User cannot be null.");
        }
        // Unlike the password check, the roles come from the user rather than from the caller.
        Set<Long> roleIds = user.getAllRoles();
        long rulesTested = 0;

        if ((roleIds != null) && !(roleIds.isEmpty())) {
            for (UserSecurityPasswordRule rule : rules) {
                 if (CollectionUtils.containsAny(rule.getRoleIds(), roleIds)) {
                     rulesTested++;
                     if (rule.testUserPasswordAge(user, currentDate) == false) {
                         return false;
                     }
                 }
            }
        }

        logger.debug("Age rules tested: " + rulesTested);

        if (rulesTested == 0) {
            if (defaultRule != null) {
                logger.debug("Testing configuration default age rule.");
                return defaultRule.testUserPasswordAge(user, currentDate);
            } else if (UserSecurity.DEFAULR_MODULE_PASSWORD_RULE != null) {
                logger.debug("Testing module default age rule.");
                return UserSecurity.DEFAULR_MODULE_PASSWORD_RULE.testUserPasswordAge(user, currentDate);
            } else {
                logger.warn("No default age rule, returning true.");
                return true;
            }
        } else {
            // Reached only after every matching rule's age test has passed.
            logger.warn("No age rule tested, returning true.");
            return true;
        }
    }

    public void addRule(UserSecurityPasswordRule rule) {
        rules.add(rule);
    }

    public void setDefaultRule(UserSecurityPasswordRule rule) {
        defaultRule = rule;
    }

    public UserSecurityPasswordRule getDefaultRule() {
        return defaultRule;
    }

    public Set<UserSecurityPasswordRule> getRules() {
        // Returns the live set, so callers can add or remove rules directly.
        return rules;
    }

    public String generatePasswordForRoles(Collection<Long> roleIds) throws UserSecurityException {
        if ((roleIds != null) && !(roleIds.isEmpty())) {
            for (UserSecurityPasswordRule rule : rules) {
                 if (CollectionUtils.containsAny(rule.getRoleIds(), roleIds)) {
                     // only the first matching rule is used
                      return rule.generatePasswordForRule();
                 }
            }
        }
        if (defaultRule != null) {
            logger.debug("Generating password for configuration default rule.");
            return defaultRule.generatePasswordForRule();
        } else if (UserSecurity.DEFAULR_MODULE_PASSWORD_RULE != null) {
            logger.debug("Generating password for module default rule.");
            return UserSecurity.DEFAULR_MODULE_PASSWORD_RULE.generatePasswordForRule();
        } else {
            logger.warn("No default rule, returning null.");
            return null;
        }
    }

}
