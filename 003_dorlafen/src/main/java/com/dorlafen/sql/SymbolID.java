/*
 * Assigns the integer codes for parser tokens, SQL commands and keywords as one chain in which
 * every constant is the previous one plus one, starting from EOF at 0. The codes are therefore
 * consecutive and depend only on declaration order, so inserting, removing or moving a constant
 * renumbers every constant after it. Because each is a compile-time constant, other classes get
 * the value copied in when they are compiled, so every class using these codes must be recompiled
 * after a renumbering.
 */
package com.dorlafen.sql;

/**
 * Contains only static constants and no methods or state; the codes are read by name, as
 * IndexStatement does with CREATE_INDEX.
 */
public class SymbolID {

    /* Ordered details of Token categories */
    /* EOF token used in SQL_Parser */
    public final static int EOF = 0;
    /* Error token used in SQL_Parser */
    public final static int error = EOF + 1;

    /* ---------------- SQL commands ---------------------------------------- */
    
    /* DDL SQL commands */
    public final static int CREATE_TABLE = error + 1;
    public final static int CREATE_VIEW = CREATE_TABLE + 1;
    public final static int CREATE_OR_REPLACE_VIEW = CREATE_VIEW + 1;
    /**
     * Works out to 5: EOF 0, error 1, CREATE_TABLE 2, CREATE_VIEW 3, CREATE_OR_REPLACE_VIEW 4;
     * IndexStatement passes this code as the first argument to its base constructor.
     */
    public final static int CREATE_INDEX = CREATE_OR_REPLACE_VIEW + 1;
    public final static int CREATE_SEQUENCE = CREATE_INDEX + 1;    
    public final static int CREATE_CATALOG = CREATE_SEQUENCE + 1;    
    public final static int CREATE_DATABASE = CREATE_CATALOG + 1;
    public final static int CLONE_DATABASE = CREATE_DATABASE + 1;
    public final static int COPY_DATABASE = CLONE_DATABASE + 1;
    public final static int CLONE_TABLE = COPY_DATABASE + 1;
    /**
     * COPY_TABLE is 12, closing the create, clone and copy commands that start at CREATE_TABLE 2.
     */
    public final static int COPY_TABLE = CLONE_TABLE + 1;    
    
    public final static int ALTER_SEQUENCE = COPY_TABLE + 1;
    public final static int ALTER_TABLE = ALTER_SEQUENCE + 1;
    /**
     * The alter and rename commands take 13 to 15, and the lock pair below 16 and 17.
     */
    public final static int RENAME_TABLE = ALTER_TABLE + 1;
    
    public final static int LOCK_TABLE = RENAME_TABLE + 1;
    public final static int UNLOCK_TABLE = LOCK_TABLE + 1;
    
    public final static int PACK_DATABASE = UNLOCK_TABLE + 1;
    public final static int PACK_TABLE = PACK_DATABASE + 1;
    public final static int TRUNCATE_DATABASE = PACK_TABLE + 1;
    public final static int TRUNCATE_TABLE = TRUNCATE_DATABASE + 1;
    /**
     * Pack, truncate and flush cover 18 to 22.
     */
    public final static int FLUSH_DATABASE = TRUNCATE_TABLE + 1;       
    
    public final static int DROP_DATABASE = FLUSH_DATABASE + 1;
    public final static int DROP_INDEX = DROP_DATABASE + 1;
    public final static int DROP_VIEW = DROP_INDEX + 1;
    public final static int DROP_SEQUENCE = DROP_VIEW + 1;    
    /**
     * DROP_TABLE is 27, so the DDL commands from CREATE_TABLE on occupy 2 to 27 with no gaps; a
     * command added anywhere in this block shifts every punctuation, operator and keyword code
     * below by one.
     */
    public final static int DROP_TABLE = DROP_SEQUENCE + 1;
    
    /* marks for blocks */
    public final static int SEMICOLON = DROP_TABLE + 1;
    /**
     * Punctuation follows the DDL block: SEMICOLON is 28, this is 29, and the brackets end with
     * RSQUARE_BRACE at 36.
     */
    public final static int COLON = SEMICOLON + 1;    
    public final static int COMMA = COLON + 1;
    public final static int LPAREN = COMMA + 1;
    public final static int RPAREN = LPAREN + 1;
    
    public final static int LCURLY_BRACE = RPAREN + 1;
    public final static int RCURLY_BRACE = LCURLY_BRACE + 1;
    public final static int LSQUARE_BRACE = RCURLY_BRACE + 1;
    public final static int RSQUARE_BRACE = LSQUARE_BRACE + 1;
    
    /* basic arithmetic oprations */
    public final static int ASTERISK = RSQUARE_BRACE + 1; 
    /**
     * ASTERISK is 37, so PERIOD is 38 and PERIOD_ASTERISK 39.
     */
    public final static int PERIOD = ASTERISK + 1;
    public final static int PERIOD_ASTERISK = PERIOD + 1;
    public final static int PLUS = PERIOD_ASTERISK + 1;
    public final static int MINUS = PLUS + 1;
    public final static int DIVIDE = MINUS + 1;
    public final static int MOD = DIVIDE + 1;
    public final static int STRINGCONCAT = MOD + 1;
    public final static int STRINGSERACH = STRINGCONCAT + 1;
    
    public final static int UPLUS = STRINGSERACH + 1;
    /**
     * UPLUS 46 and UMINUS 47 are separate from PLUS 40 and MINUS 41, so the unary and binary use
     * of the same sign map to different codes.
     */
    public final static int UMINUS = UPLUS + 1;
    public final static int EXPONENT = UMINUS + 1;
    
    public final static int EQUAL = EXPONENT + 1;       
    public final static int COMPARISON_OPOERATOR = EQUAL + 1;    
    public final static int LIKE = COMPARISON_OPOERATOR + 1;
    public final static int IN = LIKE + 1;
    public final static int BETWEEN = IN + 1;
    /**
     * The comparison codes run from EQUAL at 49 to IS at 54, with EXISTS at 55.
     */
    public final static int IS = BETWEEN + 1;

    public final static int EXISTS = IS + 1;
    
    public final static int IF_EXISTS = EXISTS + 1;
    /**
     * IF_EXISTS is 56 and IF_NOT_EXISTS 57.
     */
    public final static int IF_NOT_EXISTS = IF_EXISTS  + 1;
    
    public final static int JOIN_Type = IF_NOT_EXISTS + 1;
    public final static int NATURAL = JOIN_Type + 1;
    public final static int USING = NATURAL + 1;
    /**
     * The join and union codes take 58 to 61.
     */
    public final static int UNION_Type = USING + 1;

    public final static int AND = UNION_Type + 1;
    public final static int OR = AND + 1;
    /**
     * AND 62, OR 63 and NOT 64; the bitwise pair follows at 65 and 66, and JSON_OPOERATOR at 67
     * closes the operators.
     */
    public final static int NOT = OR + 1;
    
    public final static int BITWISE_OPOERATOR = NOT + 1;
    public final static int BITWISE_NOT = BITWISE_OPOERATOR + 1;

    public final static int JSON_OPOERATOR = BITWISE_NOT + 1;
 
    /* DML SQL commands */
    public final static int INSERT = JSON_OPOERATOR + 1;
    /**
     * INSERT is 68, so the DML commands occupy 68 to 72, separated from the DDL range 2 to 27 by
     * the punctuation and operator codes; no single range test covers both kinds of command.
     */
    public final static int SELECT = INSERT + 1;
    public final static int SELECT_FOR_UPDATE = SELECT + 1;
    public final static int UPDATE = SELECT_FOR_UPDATE + 1;
    public final static int DELETE = UPDATE + 1;
    /**
     * DROP at 73 is a code of its own, distinct from DROP_DATABASE through DROP_TABLE.
     */
    public final static int DROP = DELETE + 1;
    
    public final static int VALUES = DROP + 1;
    public final static int INTO = VALUES + 1;
    
    public final static int INTO_OUTFILE = INTO + 1;
    
    public final static int FROM = INTO_OUTFILE + 1;
    public final static int WHERE = FROM + 1;
    public final static int SET = WHERE + 1;
    public final static int ROLLUP = SET + 1;
    public final static int CUBE = ROLLUP + 1;
    /**
     * The clause keywords from FROM run 77 to 82.
     */
    public final static int HAVING = CUBE + 1;
    
    public final static int AS = HAVING + 1;
    public final static int ASC = AS + 1;
    public final static int DESC = ASC + 1;
    public final static int DISTINCT = DESC + 1;
    
    public final static int DISTINCTROW = DISTINCT + 1;
    
    public final static int GROUP_BY = DISTINCTROW + 1;
    /**
     * GROUP_BY is 88 and ORDER_BY 89; TOP and PERCENT follow at 90 and 91.
     */
    public final static int ORDER_BY = GROUP_BY + 1;

    public final static int TOP = ORDER_BY + 1;
    public final static int PERCENT = TOP + 1;
    
     /* Other Optional Keywords */    
    
    public final static int AND_4_BETWEEN = PERCENT + 1;
    
    public final static int NO = AND_4_BETWEEN + 1;      //for not null
    public final static int UNIQUE = NO + 1;		     //for unique
    
    public final static int NoSQL = UNIQUE + 1;    
    
    public final static int TRIM = NoSQL + 1;
    /**
     * AND_4_BETWEEN through CAST take 92 to 97.
     */
    public final static int CAST = TRIM + 1;

    /* Part of the SQL Ddl Commands */
    public final static int ALTER = CAST + 1;
    public final static int ADD = ALTER + 1;
    public final static int RENAME = ADD + 1;
    public final static int TO = RENAME + 1;
    /**
     * The ALTER parts take 98 to 102.
     */
    public final static int MODIFY = TO + 1; 
    
    /* Part of SQL_Expression */
    public final static int CONSTANT = MODIFY + 1;
    public final static int NULL = CONSTANT + 1;
    public final static int STRING = NULL + 1;   
    public final static int INTEGER_VALUE = STRING + 1;     
    /**
     * CONSTANT 103, NULL 104, STRING 105, INTEGER_VALUE 106 and FLOAT_VALUE 107, then NAME 108.
     */
    public final static int FLOAT_VALUE = INTEGER_VALUE + 1;    
    
    public final static int NAME = FLOAT_VALUE + 1;
    
    public final static int UNCPath = NAME + 1;    
    
    /**
     * QUESTION_MARK is 110.
     */
    public final static int QUESTION_MARK = UNCPath + 1;
        
    public final static int DEFAULT = QUESTION_MARK + 1;
    public final static int REFERENCES = DEFAULT + 1;
    public final static int CHECK = REFERENCES + 1;
    public final static int ALL = CHECK + 1;
    public final static int ANY = ALL + 1;
    public final static int PRIMARY_KEY = ANY + 1;
    /**
     * DEFAULT through OF take 111 to 117, and ON and FOR 118 and 119.
     */
    public final static int OF = PRIMARY_KEY + 1;
    
    /* Part of the SQL_Trigger Commands */
    public final static int ON = OF + 1;
    public final static int FOR = ON + 1;
    
    /* Part of the SQL_Index Commands */
    public final static int REINDEX = FOR + 1;
    
    public final static int BACKSLASH = REINDEX + 1;    
    
    /* Part of the 'IF STATEMENT' */
    public final static int CASE = BACKSLASH + 1;
    public final static int WHEN = CASE + 1;
    public final static int THEN = WHEN + 1;
    public final static int ELSE = THEN + 1;
    /**
     * After REINDEX 120 and BACKSLASH 121, the CASE keywords run 122 to 126.
     */
    public final static int END = ELSE + 1;
    
    public final static int INTERVAL = END + 1;
    public final static int COMMA_INTERVAL = INTERVAL + 1;
    
    /**
     * INTERVAL 127, COMMA_INTERVAL 128, SEPARATOR 129.
     */
    public final static int SEPARATOR = COMMA_INTERVAL + 1;
    
    /* Part of Sequence */
    public final static int INCREMENT = SEPARATOR + 1;
    public final static int MINVALUE = INCREMENT + 1;
    
    public final static int MAXVALUE = MINVALUE + 1;
    public final static int START = MAXVALUE + 1;
    public final static int CACHE = START + 1;
    public final static int RESTART = CACHE + 1; 
    
    /**
     * The sequence options span INCREMENT 130 to CYCLE 136.
     */
    public final static int CYCLE = RESTART + 1;
    
    public final static int CONNECT_BY = CYCLE + 1;
    public final static int PRIOR = CONNECT_BY + 1;
    /**
     * CONNECT_BY 137, PRIOR 138 and WITH 139.
     */
    public final static int WITH = PRIOR + 1;
    
    /* Part of the Transaction Commands */    
    public final static int VALUE = WITH + 1;     
    public final static int SET_TRANSACTION = VALUE + 1;
    public final static int START_TRANSACTION = SET_TRANSACTION + 1;
    public final static int ISOLATION_LEVEL = START_TRANSACTION + 1;
    public final static int READ = ISOLATION_LEVEL + 1;
    
    public final static int UNCOMMITTED = READ + 1;
    public final static int COMMITTED = UNCOMMITTED + 1;
    public final static int REPEATABLE = COMMITTED+ 1;    
    public final static int SERIALIZABLE = REPEATABLE + 1;
    public final static int WRITE = SERIALIZABLE + 1;
    /**
     * The transaction keywords run from VALUE at 140 to ONLY at 150.
     */
    public final static int ONLY = WRITE + 1;
    
    public final static int COMMIT = ONLY + 1;    
    
    public final static int ROLLBACK = COMMIT + 1;    
    public final static int ROLLBACK_TO = ROLLBACK + 1;    
    public final static int SAVEPOINT = ROLLBACK_TO + 1;
    /**
     * COMMIT 151 through RELEASE 155; CALL follows at 156.
     */
    public final static int RELEASE = SAVEPOINT + 1;
 
    /* PostgreSQL SYMBOLs */    
    public final static int CALL = RELEASE + 1;    

    /* Oracle SYMBOLs */
    public final static int PIVOT = CALL + 1;
    /**
     * PIVOT 157 and UNPIVOT 158.
     */
    public final static int UNPIVOT = PIVOT + 1;
    
    /* MYSQL SYMBOLs */    
   
    public final static int AUTO_INCREMENT = UNPIVOT + 1;    
    public final static int COMMENT = AUTO_INCREMENT + 1;
        
    public final static int DECLARE = COMMENT + 1;
    
    public final static int TABLE = DECLARE + 1;
    /**
     * AUTO_INCREMENT 159 through DECLARE_TABLE 163.
     */
    public final static int DECLARE_TABLE = TABLE + 1;
        
    public final static int COMMENT4SQL = DECLARE_TABLE + 1;
    
    public final static int CONSTRAINT = COMMENT4SQL + 1;
    
    public final static int FOREIGN_KEY = CONSTRAINT + 1;    
    /**
     * COMMENT4SQL 164, CONSTRAINT 165, FOREIGN_KEY 166, Type_CASCADE 167.
     */
    public final static int Type_CASCADE = FOREIGN_KEY + 1;
    
    public final static int LIMIT = Type_CASCADE + 1;
    public final static int OFFSET = LIMIT + 1;
    public final static int ROW = OFFSET + 1;
    public final static int ROWS_ONLY = ROW + 1;    
    /**
     * FETCH is 172, so EXPLAIN below is 173, the highest code; an array indexed by these codes
     * needs at least 174 entries.
     */
    public final static int FETCH = ROWS_ONLY + 1;
    
    /**
    *PostgreSQL and Oracle SYMBOL
    */
    public final static int EXPLAIN = FETCH + 1;

}
