/*
 * Filter lexer used by palio.util.AttackDetection to detect SQL injection in a (lower-cased) string
 * parameter: nextToken() returns ATTACK (the first token type, 4) when a pattern is found anywhere
 * in the text, otherwise EOF. ANTLR numbers the rules alphabetically from 4, so every other rule
 * name must sort after ATTACK.
 */
lexer grammar SqlAttackRule;

options {
    filter = true;
}

@header {
package palio.util.attack.detection;
}

ATTACK
    :   QUOTE SP? (')' SP?)* QUOTE_TAIL
    |   (LETTER | DIGIT) QUOTE SP? (')' SP?)* '#'
    |   DIGIT SP ('or' | 'and') SP TAUTOLOGY
    |   ';' SP? STATEMENT
    |   'union' SP ('all' SP)? 'select' (SP | '(')
    |   'waitfor' SP 'delay'
    |   ('sleep' | 'pg_sleep' | 'benchmark') SP? '(' SP? DIGIT
    |   'load_file' SP? '('
    |   'into' SP ('outfile' | 'dumpfile')
    |   'xp_cmdshell'
    |   'information_schema.'
    |   '@@version'
    ;

fragment QUOTE_TAIL
    :   ('or' | 'and' | '||' | '&&') (SP | '(')* TAUTOLOGY
    |   '--'
    |   '/*'
    |   ('order' | 'group') SP 'by' SP DIGIT
    ;

fragment TAUTOLOGY
    :   OPERAND SP? (COMPARE SP? OPERAND | '--' | '#')
    ;

fragment STATEMENT
    :   'drop' SP ('table' | 'database' | 'schema' | 'view' | 'index' | 'user' | 'procedure' | 'function' | 'trigger' | 'sequence')
    |   'delete' SP 'from'
    |   'insert' SP 'into'
    |   'update' SP NAME SP 'set'
    |   'truncate' SP
    |   'alter' SP ('table' | 'user' | 'database' | 'schema' | 'system' | 'session')
    |   'create' SP ('table' | 'user' | 'database' | 'schema' | 'view' | 'procedure' | 'function' | 'trigger' | 'or' SP 'replace')
    |   'grant' SP
    |   ('exec' | 'execute') SP? ('(' | 'xp_' | 'sp_' | 'immediate')
    |   'select' SP ('*' | NAME SP? ('(' | ','))
    |   'shutdown'
    ;

fragment OPERAND
    :   QUOTE NAME? QUOTE?
    |   NAME
    ;

fragment COMPARE
    :   '=' | '==' | '<>' | '!=' | '<' | '<=' | '>' | '>=' | 'like' SP | 'is' SP
    ;

fragment NAME
    :   (LETTER | DIGIT | '_' | '.')+
    ;

fragment QUOTE
    :   '\'' | '"'
    ;

fragment SP
    :   (' ' | '\t' | '\r' | '\n' | '\u000C' | '/**/')+
    ;

fragment LETTER
    :   'a'..'z'
    ;

fragment DIGIT
    :   '0'..'9'
    ;
