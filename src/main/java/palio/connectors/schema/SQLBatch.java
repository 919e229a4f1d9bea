package palio.connectors.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQLBatch {

    private final List<String> sqls = new ArrayList<String>();
    private final List<String> unmodifiableSqls = Collections.unmodifiableList(sqls);

    /**
     * Starts at 2 for the leading and trailing newline that toString adds.
     */
    private int buffSize = 2;

    public void add(String sql) {
        sqls.add(sql);
        buffSize += sql.length();
    }

    public void clear() {
        buffSize = 2;
        sqls.clear();
    }

    public boolean isEmpty() {
        return sqls.isEmpty();
    }

    public List<String> getSqls() {
        return unmodifiableSqls;
    }

    @Override
    public String toString() {
        // For add("A") and add("BC"), buffSize is 5 and capacity 7, while the output
        // "\nA;\nBC;\n\n" is 9 chars; the builder grows as needed.
        StringBuilder buf = new StringBuilder(buffSize + sqls.size()); //expected size, can be changed if needed
        buf.append('\n');
        for ( String sql : sqls ) {
            buf.append(sql);
            buf.append(";\n");
        }
        buf.append('\n');
        return buf.toString();
    }

    /** Add batch which can contains sql commands separated by ";" outside quotas
     * @param batch of commands
     */
    public void addBatch(String batch) {
        int last = 0, next, length = batch.length();
        // For "a; ;b" this adds "a" and "b"; blank pieces are dropped and text after the last
        // semicolon is still added.
        while ( last < length ) {
            next = indexOfSemicolon(batch, last);
            String sql = batch.substring(last, next == -1 ? length : next).trim();
            if ( sql.length() > 0 ) {
                add(sql);
            }
            if ( next == -1) {
                break;
            }
            last = next+1;
        }
    }

    /** Find first semicolon outside quotas
     * @param exp expression to search
     * @param start index to start searching from
     * @return index of semicolon, or -1 if none found
     */
    private static int indexOfSemicolon(String exp, int start) {
        // Semicolons between single quotes are skipped, so "x=';'" is not split there.
        int semicolon = exp.indexOf(';', start);
        if ( semicolon == -1 ) {
            return -1;
        }
        STRING_LOOP:
        while ( true ) {
            start = exp.indexOf('\'', start); //find open quota
            if ( start == -1 || semicolon < start ) {
                return semicolon; //not found open quota, or semicolon before open quota is found - so semicolon must be correct
            }
            //semicolon after last quota, now get next quota
            start++; //skip previous quota
            while ( true ) {
                if ( start >= semicolon ) {
                    semicolon = exp.indexOf(';', semicolon + 1); //semicolon inside quota, get next one
                    if ( semicolon == -1 ) {
                        // An unclosed quote makes the caller treat the rest of the batch as one
                        // statement.
                        return -1; //quota is not closed before any semicolon
                    }
                }
                char sign = exp.charAt(start++);
                if ( sign == '\'' ) {
                    continue STRING_LOOP; //new open quota
                }
                if ( sign == '\\' ) {
                    // A backslash skips the next character, so an escaped quote does not close the
                    // string.
                    start++; //ignore escaped sign
                }
            }
        }
    }
}
