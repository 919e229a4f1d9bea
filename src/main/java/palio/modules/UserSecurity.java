package palio.modules;

import java.util.Properties;

import org.apache.log4j.Logger;

import evvotix.commons.register.InstanceAwareRegister;
import evvotix.commons.register.Register;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.usersecurity.UserSecurityException;
import palio.modules.usersecurity.UserSecurityPasswordRule;
import palio.modules.usersecurity.UserSecurityPasswordRules;
import palio.modules.usersecurity.UserSecurityPasswordRulesXmlBuilder;
import palio.modules.usersecurity.constraints.UserSecurityDigitCountConstraint;
import palio.modules.usersecurity.constraints.UserSecurityLengthCountConstraint;
import palio.modules.usersecurity.constraints.UserSecurityLetterCountConstraint;
import palio.pelements.PUser;

/**
 * Password rules of the instance's users. The rules are read from the object named by the module
 * parameter <tt>passwordRules</tt> (<tt>&lt;passwordRules&gt;&lt;rule&gt;&lt;roles/&gt;&lt;constraints/&gt;</tt>,
 * see {@link UserSecurityPasswordRulesXmlBuilder}); a user's password is checked by the rules of the user's
 * roles, else by the rule without roles, else by {@link #DEFAULR_MODULE_PASSWORD_RULE}.
 */
public final class UserSecurity extends Module {

	private static final String VERSION = "1.0.0";

	/** Rule used when the configuration gives none: at least 8 characters, a letter and a digit. */
	public static final UserSecurityPasswordRule DEFAULR_MODULE_PASSWORD_RULE;

	static {
		ModuleManager.registerModule("userSecurity", UserSecurity.class, 2);
		DEFAULR_MODULE_PASSWORD_RULE = new UserSecurityPasswordRule(Logger.getLogger(UserSecurity.class));
		DEFAULR_MODULE_PASSWORD_RULE.addConstraint("length", new UserSecurityLengthCountConstraint(8L, null));
		DEFAULR_MODULE_PASSWORD_RULE.addConstraint("letter", new UserSecurityLetterCountConstraint(1L, null));
		DEFAULR_MODULE_PASSWORD_RULE.addConstraint("digit", new UserSecurityDigitCountConstraint(1L, null));
	}

	private final Logger logger;

	/** Rules read from the configured object, read again when the object changes. */
	private final Register<UserSecurityPasswordRules> rulesRegister;

	public UserSecurity(Instance instance, Properties prop) {
		super(instance, prop);
		logger = palio.Logger.getLogger(instance, "userSecurity");
		String code = getConfigParam("passwordRules");
		rulesRegister = new InstanceAwareRegister<UserSecurityPasswordRules>(instance) {
		};
		if (code != null) {
			rulesRegister.register(code, new UserSecurityPasswordRulesXmlBuilder(code, instance));
		}
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	private UserSecurityPasswordRules getRules() throws UserSecurityException {
		String code = getConfigParam("passwordRules");
		if (code == null) {
			return new UserSecurityPasswordRules(logger);
		}
		UserSecurityPasswordRules rules = rulesRegister.get(code);
		if (rules == null) {
			throw new UserSecurityException("Invalid password rules object: " + code);
		}
		return rules;
	}

	private PUser getUser(Long userID) throws PalioException {
		PUser user = instance.getUser(userID);
		if (user == null) {
			throw new UserSecurityException("No user: " + userID);
		}
		return user;
	}

	/** Whether the password satisfies the rule without roles (or the module's default rule). */
	public Boolean testPassword(String password) throws PalioException {
		return getRules().testPasswordRules(password);
	}

	/** Whether the password satisfies the rules of the user's roles. */
	public Boolean testPassword(Long userID, String password) throws PalioException {
		return getRules().testPasswordRules(password, getUser(userID).getAllRoles());
	}

	/** Whether the user's password is not older than the rules allow. */
	public Boolean testPasswordAge(Long userID) throws PalioException {
		return getRules().testUserPasswordAge(getUser(userID), null);
	}

	/** A random password satisfying the rules of the user's roles. */
	public String generatePassword(Long userID) throws PalioException {
		return getRules().generatePasswordForRoles(getUser(userID).getAllRoles());
	}

	/** Sets the user's password if it satisfies the rules of the user's roles, else refuses it. */
	public void changePassword(Long userID, String newPassword) throws PalioException {
		if (!testPassword(userID, newPassword)) {
			throw new UserSecurityException("The password does not satisfy the password rules.");
		}
		getUser(userID).changePassword(newPassword);
	}

}
