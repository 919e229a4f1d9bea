// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.schema;

import java.io.Serializable;
import java.util.Date;

/**
 * An installation of a schema file on a connector (P_SCHEMA_INSTALLATIONS).
 */
public class DatabaseSchemaInstallation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String connector;
	private final Date installDate;

	public DatabaseSchemaInstallation(Long id, String connector, Date installDate) {
		this.id = id;
		this.connector = connector;
		this.installDate = installDate;
	}
}
