lexer grammar ConstraintGrammarLexer;

// Lexer for ConstraintGrammarParser. The token numbers come from ConstraintGrammar.tokens
// (src/main/antlr3/imports), which lists the parser's token constants, so both agree.
// Syntax examples: Integer: > 5   Double: (>= 1.5 AND < 3)   StrNum: Integer: >= 3
// String: $= "abc"   Metadata: TRUE   [grade = Integer: >= 5; name = String: $= "Bob"]

options {
  tokenVocab=ConstraintGrammar;
}

@header {
package org.ellatec.util.constraint.parsing;
}

// Keywords (case-insensitive) come before ID, so a keyword wins over ID on an equal-length match.
AND : A N D | '&&' ;
OR : O R | '||' ;
TRUE : T R U E ;
INTTYPE : I N T E G E R ;
DBLTYPE : D O U B L E ;
STRNUMTYPE : S T R N U M ;
STRTYPE : S T R I N G ;
MDTYPE : M E T A D A T A ;

GRPLFT : '(' ;
GRPRGT : ')' ;
MDGRPLFT : '[' ;
MDGRPRGT : ']' ;
MDCONSEP : ';' ;
VALTYPESEP : ':' ;
MDTYPESEP : '=' ;
STR_EQL : '$=' ;
EQL : '==' ;
NOT_EQL : '!=' | '<>' ;
GREATER_EQL : '>=' ;
GREATER : '>' ;
LESS_EQL : '<=' ;
LESS : '<' ;

ID : ('a'..'z'|'A'..'Z'|'_') ('a'..'z'|'A'..'Z'|'0'..'9'|'_'|'.')* ;

INT : '-'? '0'..'9'+ ;

FLOAT
  : '-'? ('0'..'9')+ '.' ('0'..'9')* EXPONENT?
  | '-'? '.' ('0'..'9')+ EXPONENT?
  | '-'? ('0'..'9')+ EXPONENT
  ;

WS : (' '|'\t'|'\r'|'\n')+ { $channel=HIDDEN; } ;

STRING : DBLQUOTE ( ESC_SEQ | ~('\\'|'"') )* DBLQUOTE ;

CHAR : '\'' ( ESC_SEQ | ~('\''|'\\') ) '\'' ;

fragment DBLQUOTE : '"' ;

fragment EXPONENT : ('e'|'E') ('+'|'-')? ('0'..'9')+ ;

fragment HEX_DIGIT : ('0'..'9'|'a'..'f'|'A'..'F') ;

fragment ESC_SEQ
  : '\\' ('b'|'t'|'n'|'f'|'r'|'\"'|'\''|'\\')
  | UNICODE_ESC
  | OCTAL_ESC
  ;

fragment OCTAL_ESC
  : '\\' ('0'..'3') ('0'..'7') ('0'..'7')
  | '\\' ('0'..'7') ('0'..'7')
  | '\\' ('0'..'7')
  ;

fragment UNICODE_ESC : '\\' 'u' HEX_DIGIT HEX_DIGIT HEX_DIGIT HEX_DIGIT ;

// One fragment per letter, for the case-insensitive keywords.
fragment A : ('a'|'A') ;
fragment B : ('b'|'B') ;
fragment C : ('c'|'C') ;
fragment D : ('d'|'D') ;
fragment E : ('e'|'E') ;
fragment F : ('f'|'F') ;
fragment G : ('g'|'G') ;
fragment H : ('h'|'H') ;
fragment I : ('i'|'I') ;
fragment J : ('j'|'J') ;
fragment K : ('k'|'K') ;
fragment L : ('l'|'L') ;
fragment M : ('m'|'M') ;
fragment N : ('n'|'N') ;
fragment O : ('o'|'O') ;
fragment P : ('p'|'P') ;
fragment Q : ('q'|'Q') ;
fragment R : ('r'|'R') ;
fragment S : ('s'|'S') ;
fragment T : ('t'|'T') ;
fragment U : ('u'|'U') ;
fragment V : ('v'|'V') ;
fragment W : ('w'|'W') ;
fragment X : ('x'|'X') ;
fragment Y : ('y'|'Y') ;
fragment Z : ('z'|'Z') ;
