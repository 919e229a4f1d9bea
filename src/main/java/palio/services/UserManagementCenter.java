/*
 * Changes a user's stored password. changePassword rejects a requester and target from different
 * instances, then asks checkSecurity whether the change is allowed and whether the old password
 * must be checked. For designer targets, forceChangePassword_designer reads the ds_users row,
 * optionally verifies the old password, stores the new one and publishes a notice for the changed
 * user object.
 */
package palio.services;

import java.util.Collections;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.connectors.SQLConnector;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.util.Passwords;

import torn.omea.utils.JavaUtils;

public class UserManagementCenter {
	
	public static void changePassword(PalioUser requester, PalioUser target, String oldPassword, String newPassword) throws PalioException {
		if (JavaUtils.neq(requester.getInstanceName(), target.getInstanceName()))
			throw new PalioException("Cannot change password for user logged to another instance"); //internal error
		
		// The flag is true only when users change their own password; an admin requester gets
		// false and skips the old-password check.
		boolean verifyPassword = checkSecurity(requester, target);
		
		if (target instanceof DesignerUser) { //designer user
			forceChangePassword_designer((DesignerUser)target, oldPassword, newPassword, verifyPassword);
		}
	}

	private static boolean checkSecurity(PalioUser user, PalioUser target) throws PalioException {
		if (target instanceof AdminUser)
			throw new PalioException("Admin user cannot change his own password - use config.xml");
		
		if (user instanceof AdminUser)
			return false; //admin is always allowed; old password is not verified
		
		// The same concrete user class and an equal login mean a self-change; every other
		// non-admin combination throws.
		if (target.getClass() == user.getClass() && user.getLogin().equals(target.getLogin()))
			return true;
		else
			throw new PalioException("User " + user + " has no right to change password to another user " + target);
	}
	
	private static void forceChangePassword_designer(DesignerUser user, String oldPassword, String newPassword, boolean verifyPassword) throws PalioException {
		Instance instance = PalioServer.getInstance(user.getInstanceName());
		
		SQLConnector connector = (SQLConnector)instance.getPalioConnector();
		
		Object[] row = connector.readLine("select id, login, password from ds_users where login = ?", new Object[] {
				user.getLogin()
		});
		
		if (row == null)
			throw new PalioException("There is no such user " + user);
		
		// The stored password bytes in the third column are tested against oldPassword only when
		// checkSecurity demanded it.
		if (verifyPassword && !Passwords.testPassword((byte[])row[2], oldPassword, instance))
			throw new PalioException("Old password verification failed for user " + user);
		
		// An empty new password is stored as a zero-length byte array instead of being masked.
		connector.write("update ds_users set password = ? where id = " + row[0], new Object[] {
				JavaUtils.isEmpty(newPassword) ? new byte[0] : Passwords.maskPassword(newPassword, instance)
		});
		
		// The id column is converted to a Long when it arrives as another Number type, because the
		// designer-users metadata is looked up by a Long key.
		Long userKey = row[0] instanceof Long ? (Long)row[0] : new Long(((Number)row[0]).longValue());
		
		// The external transaction notice lists this user's object as changed, so that the
		// designer context learns of the password update.
		DesignerServices.getPalioDesignerServer(instance)
		.createExternalTransactionNotice(null, Collections.singleton(PalioMetaData.designerUsers().getObjectId(userKey)), null)
		.confirmNoticeDelivered();
	}
	
}
