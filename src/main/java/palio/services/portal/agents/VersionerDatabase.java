/*
 * Maps the versioner's three object pools to SQL tables. "versions" goes to DS_VERSIONS, while
 * "files" and "contents" both go to DS_VERSION_FILES, so a file and its content share a row and a
 * key. Only the versions table has an extension; it stamps create-date on insert and leaves it
 * alone on update.
 */
package palio.services.portal.agents;

import java.util.Date;

import palio.connectors.SQLConnector;
import palio.services.SQLConnectorDatabase;

import torn.omea.framework.server.sql.SQLTable;
import torn.omea.framework.server.sql.SQLTableExtension;

public class VersionerDatabase extends SQLConnectorDatabase {

    public VersionerDatabase(SQLConnector pconnector) {
        super(VersionerMetaData.getInstance(), pconnector);
        // versions --> DS_VERSIONS
        SQLTable tversions=addSimpleTable(
            "versions",
            "DS_VERSIONS",
            new SQLTableExtension() {
               public String getFilter() {
                    return null;
                }
                public String[] getInsert() {
                    return null;
                }
                public String getUpdate() {
                    return null;
                }
                // On insert, create-date is set to the current time; every other slot uses its
                // default value.
                public Object getValueForInsert(String slotName) {
                    if (slotName.equals("create-date")) return new Date();
                    return GET_DEFAULT_VALUE;
                }
                public Object getValueForUpdate(String slotName) {
                    // DONT_WRITE_SLOT keeps the stored create-date from being changed when a
                    // version is updated.
                    if (slotName.equals("create-date")) return DONT_WRITE_SLOT;
                    return GET_DEFAULT_VALUE;
                }
            }
        );
        tversions.generic("name");
        tversions.timestamp("create-date", "create_date");
        tversions.generic("description");
        tversions.mapReference("parent", "parent_id");
        // files --> DS_VERSION_FILES
        SQLTable tfiles=addSimpleTable("files", "DS_VERSION_FILES");
        tfiles.mapReference("version", "version_id");
        tfiles.mapReference("diff-version", "diff_version_id");
        tfiles.timestamp("create-date", "create_date");
        // contents --> DS_VERSION_FILES
        SQLTable tcontents=addSimpleTable("contents", "DS_VERSION_FILES");
        // Only the contents pool maps the large "content" column, so file records carry their
        // references and date but no bytes.
        tcontents.largeBytes("content");
    }
}
