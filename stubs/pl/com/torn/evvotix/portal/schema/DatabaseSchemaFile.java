// Stand-in for the maker's pl.com.torn.evvotix library (not available): written from this project's callers only; see README.
package pl.com.torn.evvotix.portal.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A database schema file (P_SCHEMA_FILES) and where it was installed.
 */
public class DatabaseSchemaFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String code;
	private final String version;
	private final String content;
	private final Date createDate;
	private final List<DatabaseSchemaInstallation> installations = new ArrayList<DatabaseSchemaInstallation>();

	public DatabaseSchemaFile(Long id, String code, String version, String content, Date createDate) {
		this.id = id;
		this.code = code;
		this.version = version;
		this.content = content;
		this.createDate = createDate;
	}

	public void addInstallation(DatabaseSchemaInstallation installation) {
		installations.add(installation);
	}
}
