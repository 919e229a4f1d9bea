/*
 * Answers remote schema-management requests, each a string array whose first element picks the
 * operation. GET returns every stored schema file with its installation records, PUT stores a file
 * under its code and version, GENERATE returns an update script computed between two XML schemas,
 * EXECUTE runs a given script on a named connector, and INSTALL generates and runs such a script
 * on a connector and then records the installation. PUT, EXECUTE and INSTALL demand the designer
 * role. PalioException and runtime failures are not thrown to the caller but sent back through the
 * call as its reply.
 */
package palio.services.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.AutomaticScriptGenerator;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.XMLDatabaseSchema;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.DB2SQLGenerator;
import palio.connectors.schema.generators.HSQLDBGenerator;
import palio.connectors.schema.generators.MSSQL2kGenerator;
import palio.connectors.schema.generators.OracleSQLGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;
import palio.services.users.DesignerRoles;
import palio.services.users.DesignerUser;

import pl.com.torn.evvotix.portal.schema.DatabaseSchemaFile;
import pl.com.torn.evvotix.portal.schema.DatabaseSchemaInstallation;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Each branch of handleCall replies exactly once through call.say, with either a result or an
 * error object.
 */
public class SchemaServiceAgent implements ServiceAgent {

    /**
     * Gives the main palio connector, which holds the P_SCHEMA_FILES and P_SCHEMA_INSTALLATIONS
     * tables, and looks up the named target connectors.
     */
    private final Instance instance;

    public SchemaServiceAgent(Instance instance) {
        super();
        this.instance = instance;
    }

    /**
     * This agent keeps no listeners, so both notification methods do nothing.
     */
    @Override
    public void removeNotificationListener(User listener) {}

    @Override
    public void addNotificationListener(User listener) {}

    @Override
    public void handleCall(Object request, Call call) throws OmeaException {
        // The current caller is read before the request is parsed; GET and GENERATE never consult
        // it.
        DesignerUser user = (DesignerUser) ServerUtils.getUser();
        try {
            // Anything other than a string array is reported back as an unknown request.
            if (!(request instanceof String[])) {
                throw new PalioException("Unknown request: " + request);
            }
            final String operationType = ((String[]) request)[0];
            if (operationType.equals("GET")) {
                // A TreeMap keyed by file ID makes the reply list come out in ascending ID order
                // and lets the second query find each file by its ID.
                final Map<Long, DatabaseSchemaFile> files = new TreeMap<Long, DatabaseSchemaFile>();
                instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader() {

                    @Override
                    public void read(Object[] row) throws PalioException {
                        files.put(
                                (Long) row[0],
                                new DatabaseSchemaFile((Long) row[0],
                                        (String) row[1], (String) row[2],
                                        (String) row[3], (Date) row[4]));
                    }

                },
                        "select ID, CODE, VERSION, CONTENT, CREATE_DATE from P_SCHEMA_FILES");
                // This read must follow the first one, because each installation row is attached
                // to its file by FILE_ID (row[1]); a row whose file is not in the map makes get
                // return null, and the resulting RuntimeException is sent back as the reply.
                instance.getPalioConnector().fastRead(new SQLConnectable.QueryReader() {

                    @Override
                    public void read(Object[] row) throws PalioException {
                        files.get(row[1]).addInstallation(
                                new DatabaseSchemaInstallation((Long) row[0],
                                        (String) row[2], (Date) row[3]));
                    }

                },
                        "select ID, FILE_ID, CONNECTOR, INSTALL_DATE from P_SCHEMA_INSTALLATIONS");
                // The reply is a fresh list of the map's values, ordered by file ID.
                call.say(new ArrayList<DatabaseSchemaFile>(files.values()));
            } else if (operationType.equals("PUT")) {
                if (!user.hasRole(DesignerRoles.DESIGNER)) {
                    throw new PalioException("You have not access rights");
                }
                Date now = new Date();
                final String code = ((String[]) request)[1];
                final String version = ((String[]) request)[2];
                String content = ((String[]) request)[3];
                // Code and version together identify a file; a null result is treated as no
                // matching row and leads to an insert, otherwise the existing row is overwritten.
                Object[] alreadyInDatabase = instance
                        .getPalioConnector()
                        .readLine(
                                "select ID from P_SCHEMA_FILES where CODE = ? and VERSION = ?",
                                new Object[] { code, version });
                if (alreadyInDatabase == null) {
                    Long newFileId = instance.getPalioConnector().getSequence(
                            "P_SCHEMA_FILES_S");
                    instance.getPalioConnector()
                            .write(
                                    "insert into P_SCHEMA_FILES(ID, CODE, VERSION, CONTENT, CREATE_DATE) values (?,?,?,?,?)",
                                    new Object[] { newFileId, code, version,
                                            content, now });
                    // Both branches reply with the pair of file ID and the stored timestamp, so
                    // the client learns the ID either way.
                    call.say(new Object[] { newFileId, now });
                } else {
                    // Storing the same code and version twice keeps the first ID, replaces CONTENT
                    // and moves CREATE_DATE to the time of the latest PUT.
                    Long currentFileId = (Long) alreadyInDatabase[0];
                    instance.getPalioConnector()
                            .write(
                                    "update P_SCHEMA_FILES set CONTENT = ?, CREATE_DATE = ? where ID = ?",
                                    new Object[] { content, now,
                                            currentFileId });
                    call.say(new Object[] { currentFileId, now });
                }
            } else if (operationType.equals("GENERATE")) {
                SQLBatch batch = new SQLBatch();
                // Layout is [GENERATE, fromSchemaXml, toSchemaXml, generator spec from index 3];
                // this operation has no role check.
                String schemaFrom = ((String[]) request)[1];
                String schemaTo = ((String[]) request)[2];
                AbstractSQLGenerator generator = getGeneratorFromRequest(
                        (String[]) request, 3);
                // A null XML string is passed on as a null schema rather than parsed.
                DatabaseSchema expectedSchema = schemaFrom != null ? new XMLDatabaseSchema(
                        schemaFrom)
                        : null;
                DatabaseSchema finalSchema = schemaTo != null ? new XMLDatabaseSchema(
                        schemaTo)
                        : null;
                AutomaticScriptGenerator.generateUpdateScript(expectedSchema,
                        finalSchema, null, generator, batch, null,
                        new ScriptGenerationConfiguration());
                // The script is only returned as text; nothing is run against any database here.
                call.say(batch.toString());
            } else if (operationType.equals("EXECUTE")) {
                if (!user.hasRole(DesignerRoles.DESIGNER)) {
                    throw new PalioException("You have not access rights");
                }
                SQLBatch batch = new SQLBatch();
                // Element 1 is the whole script, which SQLBatch splits into the statements
                // returned by getSqls; element 2 names the target connector.
                batch.addBatch(((String[]) request)[1]);
                final SQLConnector connector = (SQLConnector) instance
                        .getConnector(((String[]) request)[2]);
                // Statements run in order and the first failure stops the loop, so statements
                // before it stay applied; the error message carries the failing statement.
                for (String sql : batch.getSqls()) {
                    try {
                        connector.write(sql);
                    } catch (PalioException e) {
                        throw new PalioException(
                                "Cannot execute operation: " + sql, e);
                    }
                }
                call.say(CallParts.CONFIRMATION);
            } else if (operationType.equals("INSTALL")) {
                if (!user.hasRole(DesignerRoles.DESIGNER)) {
                    throw new PalioException("You have not access rights");
                }
                SQLBatch batch = new SQLBatch();
                // Layout is [INSTALL, initialSchemaXml, finalSchemaXml, connectorName, fileId]; a
                // non-numeric fileId makes parseLong throw NumberFormatException, which is
                // reported through the RuntimeException handler.
                String initialSchema = ((String[]) request)[1];
                String finalSchema = ((String[]) request)[2];
                String connector = ((String[]) request)[3];
                Long fileId = Long.parseLong(((String[]) request)[4]);
                Date installationDate = new Date();
                // The generator comes from the target connector, so the script uses that
                // database's dialect.
                AbstractSQLGenerator generator = ((SQLPalioConnector) instance
                        .getConnector(connector)).getGenerator();
                DatabaseSchema expectedSchema = initialSchema != null ? new XMLDatabaseSchema(
                        initialSchema)
                        : null;
                DatabaseSchema finalSchema1 = finalSchema != null ? new XMLDatabaseSchema(
                        finalSchema)
                        : null;
                AutomaticScriptGenerator.generateUpdateScript(expectedSchema,
                        finalSchema1, null, generator, batch, null,
                        new ScriptGenerationConfiguration());
                // The script is executed before the installation row is written, so a failing
                // statement leaves no installation record.
                for (String sql : batch.getSqls()) {
                    ((SQLPalioConnector) instance.getConnector(connector)).write(sql);
                }

                // The record goes through the main palio connector, not the target connector the
                // script ran on.
                Long newInstallationId = instance.getPalioConnector()
                        .getSequence("P_SCHEMA_INSTALLATIONS_S");
                instance.getPalioConnector()
                        .write(
                                "insert into P_SCHEMA_INSTALLATIONS(ID, FILE_ID, CONNECTOR, INSTALL_DATE) values (?,?,?,?)",
                                new Object[] { newInstallationId, fileId,
                                        connector, installationDate });
                call.say(new DatabaseSchemaInstallation(newInstallationId,
                        connector, installationDate));
            }
        } catch (PalioException e) {
            // PalioException is converted to its transportable form before being sent, while other
            // runtime exceptions are sent as they are.
            call.say(e.createTransportableException());
        } catch (RuntimeException e) {
            call.say(e);
        }
    }

    /**
     * Reads a generator spec starting at startFrom: either CONNECTOR followed by a connector name,
     * whose own generator is used, or CUSTOM followed by a dialect and its arguments. Oracle takes
     * the next two strings as they are, and DB2 parses two booleans, where any value other than a
     * case-insensitive "true" gives false; for example, with startFrom 3, [GENERATE, a, b, CUSTOM,
     * DB2, true, x] yields DB2SQLGenerator(true, false). PostgreSQL, MSSQL and HSQLDB take no
     * arguments.
     */
    private AbstractSQLGenerator getGeneratorFromRequest(String[] request,
            int startFrom) throws PalioException {
        if (request[startFrom].equals("CONNECTOR")) {
            return ((SQLPalioConnector) instance.getConnector(request[startFrom + 1]))
                    .getGenerator();
        } else if (request[startFrom].equals("CUSTOM")) {
            if (request[startFrom + 1].equals("Oracle")) {
                return new OracleSQLGenerator(request[startFrom + 2],
                        request[startFrom + 3]);
            } else if (request[startFrom + 1].equals("DB2")) {
                return new DB2SQLGenerator(Boolean
                        .parseBoolean(request[startFrom + 2]), Boolean
                        .parseBoolean(request[startFrom + 3]));
            } else if (request[startFrom + 1].equals("PostgreSQL")) {
                return new PostgreSQLGenerator();
            } else if (request[startFrom + 1].equals("MSSQL")) {
                return new MSSQL2kGenerator();
            } else if (request[startFrom + 1].equals("HSQLDB")) {
                return new HSQLDBGenerator();
            }
        }
        // Reached for an unknown spec word or dialect; the whole request is included in the
        // message.
        throw new PalioException("Unknown request: " + Arrays.toString(request));
    }
}
