/*
 * Builds P_USERS schemas for numbered versions and, for chosen pairs of versions, asks
 * AutomaticScriptGenerator for a PostgreSQL update script from the first version to the last, then
 * prints the resulting SQLBatch. main drives the runs: each single step from 0 to 5 first, then a
 * few multi-version jumps.
 */
package palio.connectors.schema;

import palio.PalioException;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.connectors.schema.generators.PostgreSQLGenerator;

public class ScriptGeneratorTest {

    /** Create schema for given version */
    private static DatabaseSchema createTestSchema(int version) {
        DatabaseSchema schema = new DatabaseSchema();
        Table pUsers = schema.createTable("P_USERS");
        
        // ID uses TableColumnDataType.n(8) from version 5 on and n(6) in earlier versions, so the
        // 4 -> 5 run changes this column's type.
        pUsers.addPrimaryColumn("ID", TableColumnDataType.n(version >= 5 ? 8 : 6), "PUSE_ID_PK");
        // NAME exists only in versions 2 and 3; the third argument is true only in version 2, so 2
        // -> 3 changes that setting on the column.
        if ( version >= 2 && version <= 3  ) {
            pUsers.addColumn("NAME", TableColumnDataType.v(32), version == 2, null);
        }
        return schema;
    }

    /** Create update hints for migration from first to last version */
    private static SchemaUpdateHints createUpdateHints(int first, int last) {
        SchemaUpdateHints hints = new SchemaUpdateHints();
        // Added only when the range starts at or below 2 and ends above it: 1 -> 3 and 2 -> 3 get
        // the hint, 0 -> 2 does not.
        if ( first <= 2 && 2 < last ) { //set not null in version 2
            hints.updateNullValuesIfAlteringToNotNull("P_USERS", "NAME", "'USER_' || ID");
        }
        return hints;
    }

    private static void test( int first, int last ) throws PalioException {
        System.out.println("-- UPDATE "+ first+ " -> "+last);

        AbstractSQLGenerator generator = new PostgreSQLGenerator(); //choose database

        //create and print script
        printUpdateScript(generator, first <= 0 ? null : createTestSchema(first), createTestSchema(last), createUpdateHints(first,last));
    }

    private static void printUpdateScript( AbstractSQLGenerator generator, DatabaseSchema initialSchema,
                                           DatabaseSchema finalSchema, SchemaUpdateHints updateHints )
            throws PalioException
    {
        SQLBatch batch = new SQLBatch();
        AutomaticScriptGenerator.generateUpdateScript(initialSchema,finalSchema,null,generator,batch,null,new ScriptGenerationConfiguration());
        // An empty batch means the two schemas gave no statements, so a marker line is printed
        // instead of a blank batch.
        if(!batch.isEmpty()) {
            System.out.print(batch.toString());
        } else {
            System.out.println("-- NOTHING TO DO ;)");
        }
    }

    public static void main(String[] args) throws PalioException {
        for ( int i = 0 ; i <= 4 ; i++ ) {
            test(i, i+1);
        }
        test(1, 3);
        test(0, 3);
        test(0, 2);
        test(1, 4);
    }
}
