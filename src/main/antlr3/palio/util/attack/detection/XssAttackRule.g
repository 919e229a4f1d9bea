/*
 * Filter lexer used by palio.util.AttackDetection to detect XSS injection in a string parameter
 * (not lower-cased, so keywords match in any case): nextToken() returns ATTACK (the first token
 * type, 4) when a pattern is found anywhere in the text, otherwise EOF. ANTLR numbers the rules
 * alphabetically from 4, so every other rule name must sort after ATTACK.
 */
lexer grammar XssAttackRule;

options {
    filter = true;
}

@header {
package palio.util.attack.detection;
}

@members {
    /** Whether the text before the current token opens a tag that is not closed yet, like "<img src=x". */
    private boolean insideTag() {
        final int start = state.tokenStartCharIndex;
        final String before = start > 0 ? input.substring(0, start - 1) : "";
        final int open = before.lastIndexOf('<');
        return open >= 0 && open + 1 < before.length() && Character.isLetter(before.charAt(open + 1)) && before.indexOf('>', open) < 0;
    }
}

ATTACK
    :   '<' SP? ('/' SP?)? TAG_NAME (SP | '/' | '>')
    |   (SP | '/') EVENT_HANDLER {insideTag()}?
    |   QUOTE SP? EVENT_HANDLER
    |   (JAVA | VB | LIVE) SCRIPT SP? ':'
    |   EXPRESSION '('
    ;

fragment TAG_NAME
    :   SCRIPT
    |   ('i' | 'I')? FRAME (('s' | 'S') ('e' | 'E') ('t' | 'T'))?
    |   ('o' | 'O') ('b' | 'B') ('j' | 'J') ('e' | 'E') ('c' | 'C') ('t' | 'T')
    |   ('e' | 'E') ('m' | 'M') ('b' | 'B') ('e' | 'E') ('d' | 'D')
    |   ('a' | 'A') ('p' | 'P') ('p' | 'P') ('l' | 'L') ('e' | 'E') ('t' | 'T')
    |   ('m' | 'M') ('e' | 'E') ('t' | 'T') ('a' | 'A')
    |   ('b' | 'B') ('a' | 'A') ('s' | 'S') ('e' | 'E')
    |   ('l' | 'L') ('i' | 'I') ('n' | 'N') ('k' | 'K')
    |   ('s' | 'S') ('t' | 'T') ('y' | 'Y') ('l' | 'L') ('e' | 'E')
    |   ('s' | 'S') ('v' | 'V') ('g' | 'G')
    ;

fragment EVENT_HANDLER
    :   ('o' | 'O') ('n' | 'N') LETTER+ SP? '='
    ;

fragment EXPRESSION
    :   ('e' | 'E') ('x' | 'X') ('p' | 'P') ('r' | 'R') ('e' | 'E') ('s' | 'S') ('s' | 'S') ('i' | 'I') ('o' | 'O') ('n' | 'N')
    ;

fragment FRAME
    :   ('f' | 'F') ('r' | 'R') ('a' | 'A') ('m' | 'M') ('e' | 'E')
    ;

fragment JAVA
    :   ('j' | 'J') ('a' | 'A') ('v' | 'V') ('a' | 'A')
    ;

fragment VB
    :   ('v' | 'V') ('b' | 'B')
    ;

fragment LIVE
    :   ('l' | 'L') ('i' | 'I') ('v' | 'V') ('e' | 'E')
    ;

fragment SCRIPT
    :   ('s' | 'S') ('c' | 'C') ('r' | 'R') ('i' | 'I') ('p' | 'P') ('t' | 'T')
    ;

fragment QUOTE
    :   '\'' | '"'
    ;

fragment SP
    :   (' ' | '\t' | '\r' | '\n' | '\u000C')+
    ;

fragment LETTER
    :   'a'..'z' | 'A'..'Z'
    ;
