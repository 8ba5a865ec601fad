/*
 * Interprets a small Python-like language in Java. Source text goes through the Lexer into tokens,
 * then through the Parser into a tree of Node objects, and exec and eval walk that tree. setCode
 * must run first: it executes the module's top level and fills the shared globals map, and later
 * callMethod calls look names up there. Inside the interpreter a name resolves first in the
 * current Frame's locals, then in globals, then among the builtins. Import statements resolve
 * against the modules registered with addModule. Errors from every stage become ExecutionError,
 * which gains one trace entry per unwound function and is handed once to the Client.
 */
package com.brirevex.agar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the ad script: a small subset of Python source. setCode reads and runs the module's top
 * level (defs, imports, globals); callMethod then calls its functions. Values are plain Java
 * objects: dict is Map, list is List, int Integer, float Double, str String, bool Boolean and None
 * null. A module given to addModule exposes its public methods as attributes.
 */
class MiniPython {

    /**
     * Receives callbacks from the interpreter: onError gets each failure that leaves setCode or
     * callMethod, and print gets the joined text of each print() call; both are skipped while no
     * client is set.
     */
    interface Client {
        void onError(ExecutionError ex);

        void print(String s) throws ExecutionError;
    }

    /**
     * A script-level error with a Python-style type name such as NameError or TypeError. The
     * exception message is always "type: detail", built in the constructor.
     */
    static class ExecutionError extends Exception {
        final String type;
        final String detail;
        /**
         * Filled as the error unwinds: setCode adds the module entry, call adds one entry per
         * function, and syntaxError adds the source line, so the first entry is the innermost
         * place.
         */
        final List<String> trace = new ArrayList<String>();
        /**
         * Set by fail so that an error passing through several fail calls is reported to the
         * client only once.
         */
        boolean reported;

        ExecutionError(String type, String detail) {
            super(type + ": " + detail);
            this.type = type;
            this.detail = detail;
        }

        /**
         * Used when wrapping a Java exception, for example an IOException while reading the script
         * or an exception thrown by an invoked module method, so the original stays reachable
         * through getCause.
         */
        ExecutionError(String type, String detail, Throwable cause) {
            this(type, detail);
            initCause(cause);
        }

        /**
         * The error's type and message, then where in the script it happened, innermost first.
         */
        String toDetailedString() {
            StringBuilder sb = new StringBuilder(getMessage());
            for (String place : trace) {
                sb.append("\n  at ").append(place);
            }
            return sb.toString();
        }
    }

    /** A function defined by the script; it can be handed to Java and back. */
    static class Function {
        final String name;
        /**
         * Parameter names in order; call binds arguments to them by position and requires exactly
         * this many.
         */
        final List<String> params;
        final List<Node> body;
        /**
         * Filled by collectGlobals when the def statement runs; store writes these names to the
         * module globals instead of the call's locals.
         */
        final Set<String> globals = new HashSet<String>();

        Function(String name, List<String> params, List<Node> body) {
            this.name = name;
            this.params = params;
            this.body = body;
        }

        @Override
        public String toString() {
            return "<function " + name + ">";
        }
    }

    /** A Java method bound to its object: a module's attribute or a builtin value's method. */
    static class BoundMethod {
        /**
         * Null marks a builtin named by name; a String, List or Map routes to callValueMethod; any
         * other object is called through reflection in callJava.
         */
        final Object self;
        final String name;

        BoundMethod(Object self, String name) {
            this.self = self;
            this.name = name;
        }
    }

    /**
     * May stay null; fail and the print builtin then just skip the callback.
     */
    private Client client;
    /**
     * Registered objects by import name; only IMPORT statements read this map.
     */
    private final Map<String, Object> modules = new HashMap<String, Object>();
    /**
     * Module namespace shared by setCode, every callMethod and every frame that stores a name
     * declared global, so state persists between calls.
     */
    private final Map<String, Object> globals = new HashMap<String, Object>();
    /**
     * Consulted only after locals and globals, so a script name such as len defined at top level
     * shadows the builtin.
     */
    private static final Set<String> BUILTINS = new HashSet<String>(Arrays.asList(
            "apply", "len", "str", "int", "print"));

    void setClient(Client client) {
        this.client = client;
    }

    /**
     * Must happen before setCode if the script imports the module, because imports run as part of
     * the top level; a second add under the same name replaces the first.
     */
    void addModule(String name, Object module) {
        modules.put(name, module);
    }

    /**
     * After this, callMethod on a script function fails with NameError until setCode runs a script
     * again.
     */
    void clear() {
        globals.clear();
        modules.clear();
    }

    /**
     * Reads the script and runs its top level.
     */
    void setCode(InputStream in) throws ExecutionError {
        try {
            String source = Util.inputStreamToString(in);
            // The whole source is tokenized and parsed before anything runs, so a syntax error
            // anywhere means no top-level statement executes and the globals stay untouched.
            List<Node> program = new Parser(new Lexer(source).tokens).parseProgram();
            // A module frame has no locals map, so every name stored by the top level lands in
            // globals.
            Frame frame = new Frame(null);
            try {
                execBlock(program, frame);
            } catch (ExecutionError e) {
                // frame.line is the line of the last statement started at module level, which may
                // be a call whose own frames already added their entries.
                e.trace.add("line " + frame.line + " in <module>");
                throw e;
            }
        } catch (IOException e) {
            throw fail(new ExecutionError("IOError", e.toString(), e));
        } catch (ExecutionError e) {
            // Catches syntax errors from the Lexer and Parser too, since the inner try surrounds
            // only execBlock; those already carry a "line N" trace entry.
            throw fail(e);
        } catch (RuntimeException e) {
            // Other Java exceptions, for example a NumberFormatException from a malformed number
            // literal, are wrapped with the exception's simple class name as the error type.
            throw fail(new ExecutionError(e.getClass().getSimpleName(), e.toString(), e));
        }
    }

    /**
     * Calls a script function, or a builtin, by name.
     */
    Object callMethod(String name, Object... args) throws ExecutionError {
        try {
            // Only the module globals are searched here, not any locals; a global that holds None
            // is treated as absent and falls through to the builtin check.
            Object f = globals.get(name);
            if (f == null) {
                if (!BUILTINS.contains(name)) {
                    throw new ExecutionError("NameError", "name '" + name + "' is not defined");
                }
                // Lets Java code call len, str, int, print or apply directly, with the varargs as
                // the argument list.
                return callBuiltin(name, Arrays.asList(args));
            }
            // The global may be a script Function or a BoundMethod, such as a builtin stored under
            // another name; any other value raises a not-callable TypeError.
            return call(f, Arrays.asList(args));
        } catch (ExecutionError e) {
            throw fail(e);
        } catch (RuntimeException e) {
            throw fail(new ExecutionError(e.getClass().getSimpleName(), e.toString(), e));
        }
    }

    /**
     * Lets Java code reached from the script raise an error with its own type; callJava unwraps
     * such an ExecutionError from the reflective call and rethrows it unchanged.
     */
    void signalError(String type, String message) throws ExecutionError {
        throw new ExecutionError(type, message);
    }

    /**
     * Returns the error so callers can write "throw fail(e)"; the reported flag keeps nested entry
     * points, for example a callMethod made from Java code that the script called, from notifying
     * the client twice.
     */
    private ExecutionError fail(ExecutionError e) {
        if (!e.reported) {
            e.reported = true;
            if (client != null) {
                client.onError(e);
            }
        }
        return e;
    }

    static String toPyTypeString(Object o) {
        if (o == null) return "NoneType";
        if (o instanceof Boolean) return "bool";
        // Long also counts as int because arithmetic results outside the int range are kept as
        // Long by fromLong.
        if (o instanceof Integer || o instanceof Long) return "int";
        if (o instanceof Double || o instanceof Float) return "float";
        if (o instanceof String) return "str";
        if (o instanceof List) return "list";
        if (o instanceof Map) return "dict";
        if (o instanceof Function) return "function";
        return o.getClass().getSimpleName();
    }

    /**
     * Builds the script-visible form of a value: strings are quoted with backslashes and single
     * quotes escaped, so it's becomes 'it\'s', and lists and dicts are rendered recursively.
     * Numbers use Java's toString, so 2.0 prints as 2.0 and 1e20 as 1.0E20.
     */
    static String toPyString(Object o) {
        if (o == null) return "None";
        if (o instanceof Boolean) return ((Boolean) o) ? "True" : "False";
        if (o instanceof String) return "'" + ((String) o).replace("\\", "\\\\").replace("'", "\\'") + "'";
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List) o) {
                // A length above one means something follows the opening bracket, so the separator
                // goes before every item except the first.
                if (sb.length() > 1) sb.append(", ");
                sb.append(toPyString(item));
            }
            return sb.append("]").toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            // Entries come out in the map's own iteration order; dict literals use LinkedHashMap,
            // so they keep the order they were written in.
            for (Object e : ((Map) o).entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                Map.Entry entry = (Map.Entry) e;
                sb.append(toPyString(entry.getKey())).append(": ").append(toPyString(entry.getValue()));
            }
            return sb.append("}").toString();
        }
        return o.toString();
    }

    // *** Lexer: turns source into tokens, with INDENT/DEDENT/NEWLINE from the line structure.

    enum TokenType { NAME, NUM, STR, OP, NEWLINE, INDENT, DEDENT, END }

    static class Token {
        final TokenType type;
        final String text;
        /**
         * The parsed number for NUM tokens or the decoded string for STR tokens, and null for
         * every other token kind.
         */
        final Object value;
        /**
         * The line counter at the moment the token was added, so a token after a backslash
         * continuation carries the later line.
         */
        final int line;

        Token(TokenType type, String text, Object value, int line) {
            this.type = type;
            this.text = text;
            this.value = value;
            this.line = line;
        }
    }

    /**
     * Tokenizes the whole source inside its constructor. depth counts open brackets; while it is
     * above zero, newlines and indentation are ignored so a bracketed expression can span lines.
     * indents is the stack of open block columns and always keeps the base column 0 at the bottom.
     */
    static class Lexer {
        final List<Token> tokens = new ArrayList<Token>();
        private final String s;
        private int pos = 0, line = 1, depth = 0;
        private final List<Integer> indents = new ArrayList<Integer>(Arrays.asList(0));

        Lexer(String source) throws ExecutionError {
            // The appended newline guarantees that the last line ends in one, which lets the
            // comment, line-skipping and string scanners stop at a newline without checking for
            // the end of input.
            s = source.replace("\r\n", "\n") + "\n";
            boolean lineStart = true;
            while (pos < s.length()) {
                // Indentation is measured only at the start of a logical line outside brackets.
                if (lineStart && depth == 0) {
                    int col = 0;
                    while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) {
                        // A tab advances to the next multiple of 8: from column 0 to 8, and from
                        // column 3 also to 8.
                        col += s.charAt(pos) == '\t' ? 8 - col % 8 : 1;
                        pos++;
                    }
                    if (pos >= s.length()) break;
                    char c = s.charAt(pos);
                    // Blank and comment-only lines produce no NEWLINE, INDENT or DEDENT, so they
                    // never affect block structure.
                    if (c == '\n' || c == '#') {
                        skipToLineEnd();
                        continue;
                    }
                    indent(col);
                    lineStart = false;
                }
                char c = s.charAt(pos);
                if (c == '\n') {
                    pos++;
                    // Inside brackets a newline acts as whitespace, but the line counter still
                    // advances so later tokens report the right line.
                    if (depth == 0) {
                        add(TokenType.NEWLINE, "\n", null);
                        lineStart = true;
                    }
                    line++;
                } else if (c == ' ' || c == '\t' || c == '\r') {
                    pos++;
                } else if (c == '#') {
                    while (s.charAt(pos) != '\n') pos++;
                } else if (c == '\\' && s.charAt(pos + 1) == '\n') {
                    pos += 2;
                    line++;
                } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(s.charAt(pos + 1)))) {
                    number();
                } else if (Character.isLetter(c) || c == '_') {
                    int start = pos;
                    while (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_') pos++;
                    add(TokenType.NAME, s.substring(start, pos), null);
                } else if (c == '"' || c == '\'') {
                    string(c);
                } else {
                    op();
                }
            }
            // At end of input, a DEDENT is emitted for each still-open block before END, so the
            // parser always sees balanced INDENT and DEDENT tokens.
            indent(0);
            add(TokenType.END, "", null);
        }

        /**
         * Consumes the newline as well and counts the line, so the caller resumes at the start of
         * the next line.
         */
        private void skipToLineEnd() {
            while (s.charAt(pos) != '\n') pos++;
            pos++;
            line++;
        }

        /**
         * Compares the new line's column with the top of the stack. With a stack of [0, 4], column
         * 8 pushes 8 and emits INDENT, column 0 pops 4 and emits one DEDENT, and column 2 pops 4
         * and then fails because 2 does not equal the remaining 0.
         */
        private void indent(int col) throws ExecutionError {
            int top = indents.get(indents.size() - 1);
            if (col > top) {
                indents.add(col);
                add(TokenType.INDENT, "", null);
            } else {
                while (col < indents.get(indents.size() - 1)) {
                    indents.remove(indents.size() - 1);
                    add(TokenType.DEDENT, "", null);
                }
                if (col != indents.get(indents.size() - 1)) {
                    throw syntax("unindent does not match any outer indentation level");
                }
            }
        }

        /**
         * Greedily takes digits, dots and e or E; any non-digit marks a float. "42" gives Integer
         * 42, "3000000000" gives a Long, and "1.5" or "2e3" gives a Double. Literals are never
         * negative, since a leading minus is parsed as NEG.
         */
        private void number() {
            int start = pos;
            boolean isFloat = false;
            while (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'
                    || s.charAt(pos) == 'e' || s.charAt(pos) == 'E') {
                if (!Character.isDigit(s.charAt(pos))) isFloat = true;
                pos++;
            }
            String text = s.substring(start, pos);
            Object value;
            if (isFloat) {
                value = Double.parseDouble(text);
            } else {
                long l = Long.parseLong(text);
                value = l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
            }
            add(TokenType.NUM, text, value);
        }

        private void string(char quote) throws ExecutionError {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (true) {
                char c = s.charAt(pos++);
                if (c == quote) break;
                if (c == '\n') throw syntax("EOL while scanning string literal");
                if (c == '\\') {
                    char e = s.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case '0': sb.append('\0'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        case '\n': line++; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            add(TokenType.STR, sb.toString(), sb.toString());
        }

        /**
         * Two-character operators come first so the longest match wins: <= is found before <, and
         * // before /.
         */
        private static final String[] OPS = {"//", "==", "!=", "<=", ">=", "+=", "-=",
                "(", ")", "[", "]", "{", "}", ",", ":", ".", "=", "+", "-", "*", "/", "%", "<", ">"};

        private void op() throws ExecutionError {
            for (String op : OPS) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    // Only the single bracket characters match these strings, since no
                    // two-character operator is contained in them; depth never drops below zero,
                    // even on an unmatched closer.
                    if ("([{".contains(op)) depth++;
                    if (")]}".contains(op)) depth = Math.max(0, depth - 1);
                    add(TokenType.OP, op, null);
                    return;
                }
            }
            // Reached for any character not covered above, such as @ or a lone !.
            throw syntax("invalid character '" + s.charAt(pos) + "'");
        }

        private void add(TokenType type, String text, Object value) {
            tokens.add(new Token(type, text, value, line));
        }

        private ExecutionError syntax(String msg) {
            return syntaxError(msg, line);
        }
    }

    /**
     * The "line N" trace entry makes toDetailedString show where the error was found.
     */
    static ExecutionError syntaxError(String msg, int line) {
        ExecutionError e = new ExecutionError("SyntaxError", msg);
        e.trace.add("line " + line);
        return e;
    }

    // *** Parser: builds a tree of Nodes, one kind per statement and expression form.

    enum Kind {
        /**
         * Statement kinds on the first row, expression kinds on the second; exec handles the first
         * group and eval the second.
         */
        DEF, RETURN, IF, WHILE, FOR, BREAK, CONTINUE, PASS, GLOBAL, IMPORT, ASSIGN, AUGASSIGN, EXPR,
        CONST, NAME, LIST, DICT, CALL, ATTR, INDEX, NEG, NOT, BINOP, COMPARE, AND, OR
    }

    static class Node {
        final Kind kind;
        final int line;
        /**
         * Holds the defined or referenced name for DEF, FOR, NAME and ATTR, the operator text for
         * BINOP, and the operator's first character for ASSIGN and AUGASSIGN.
         */
        String name;
        Object value;
        Node a, b;
        /**
         * Holds LIST elements, CALL arguments, DICT keys and values alternating, and COMPARE
         * operands.
         */
        List<Node> items = new ArrayList<Node>();
        List<String> ops;
        List<Node> body, orelse;
        /**
         * Parameter names for DEF, and the listed names for GLOBAL and IMPORT.
         */
        List<String> names;

        Node(Kind kind, int line) {
            this.kind = kind;
            this.line = line;
        }
    }

    /**
     * A recursive-descent parser over the token list, with p as the cursor. Precedence rises from
     * expression (or) through and, not, comparison, arith, term and unary to postfix and atom;
     * each level calls the next for its operands.
     */
    static class Parser {
        private final List<Token> tokens;
        private int p = 0;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        private Token peek() {
            return tokens.get(p);
        }

        /**
         * Matches OP and NAME tokens by text, so keywords are tested exactly like operators, while
         * a string literal whose text is if never matches.
         */
        private boolean at(String text) {
            Token t = peek();
            return (t.type == TokenType.OP || t.type == TokenType.NAME) && t.text.equals(text);
        }

        private boolean accept(String text) {
            if (at(text)) {
                p++;
                return true;
            }
            return false;
        }

        private Token expect(String text) throws ExecutionError {
            if (!at(text)) throw error("expected '" + text + "'");
            return tokens.get(p++);
        }

        private Token expect(TokenType type) throws ExecutionError {
            if (peek().type != type) throw error("expected " + type.name().toLowerCase());
            return tokens.get(p++);
        }

        /**
         * Rejects keywords, so def if() or an assignment to None fails here as a syntax error.
         */
        private String name() throws ExecutionError {
            Token t = expect(TokenType.NAME);
            if (KEYWORDS.contains(t.text)) throw syntaxError("invalid syntax at '" + t.text + "'", t.line);
            return t.text;
        }

        private ExecutionError error(String msg) {
            Token t = peek();
            // The message names the offending token, or end of line or end of file for those token
            // types.
            String near = t.type == TokenType.NEWLINE ? "end of line" : t.type == TokenType.END ? "end of file" : "'" + t.text + "'";
            return syntaxError(msg + " near " + near, t.line);
        }

        private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
                "def", "return", "if", "elif", "else", "while", "for", "in", "break", "continue",
                "pass", "global", "import", "and", "or", "not", "is", "True", "False", "None"));

        /**
         * Skips NEWLINE tokens between top-level statements and stops at END.
         */
        List<Node> parseProgram() throws ExecutionError {
            List<Node> body = new ArrayList<Node>();
            while (peek().type != TokenType.END) {
                if (peek().type == TokenType.NEWLINE) {
                    p++;
                    continue;
                }
                body.add(statement());
            }
            return body;
        }

        /**
         * Accepts either one simple statement on the same line, as in if x: return 1, or a
         * NEWLINE, an INDENT, statements and a DEDENT. The one-line form cannot hold a compound
         * statement.
         */
        private List<Node> suite() throws ExecutionError {
            expect(":");
            List<Node> body = new ArrayList<Node>();
            if (peek().type != TokenType.NEWLINE) {
                body.add(simpleStatement());
                return body;
            }
            expect(TokenType.NEWLINE);
            expect(TokenType.INDENT);
            // The END check keeps a truncated block from looping; the following expect then
            // reports the missing DEDENT.
            while (peek().type != TokenType.DEDENT && peek().type != TokenType.END) {
                body.add(statement());
            }
            expect(TokenType.DEDENT);
            return body;
        }

        private Node statement() throws ExecutionError {
            int line = peek().line;
            if (accept("def")) {
                Node n = new Node(Kind.DEF, line);
                n.name = name();
                expect("(");
                n.names = new ArrayList<String>();
                // A trailing comma is allowed: in def f(a, b,) the loop sees ) after the comma and
                // stops.
                while (!at(")")) {
                    n.names.add(name());
                    if (!accept(",")) break;
                }
                expect(")");
                n.body = suite();
                return n;
            }
            if (accept("if")) {
                return ifRest(line);
            }
            if (accept("while")) {
                Node n = new Node(Kind.WHILE, line);
                n.a = expression();
                n.body = suite();
                return n;
            }
            if (accept("for")) {
                Node n = new Node(Kind.FOR, line);
                n.name = name();
                expect("in");
                n.a = expression();
                n.body = suite();
                return n;
            }
            return simpleStatement();
        }

        /**
         * An elif chain becomes nested IF nodes. For if a / elif b / else, the result is IF(a)
         * whose orelse holds a single IF(b), and that IF(b)'s orelse is the else body.
         */
        private Node ifRest(int line) throws ExecutionError {
            Node n = new Node(Kind.IF, line);
            n.a = expression();
            n.body = suite();
            // Read before accept consumes the token, so the nested IF reports the elif's own line.
            int elifLine = peek().line;
            if (accept("elif")) {
                n.orelse = new ArrayList<Node>();
                n.orelse.add(ifRest(elifLine));
            } else if (accept("else")) {
                n.orelse = suite();
            }
            return n;
        }

        private Node simpleStatement() throws ExecutionError {
            int line = peek().line;
            Node n;
            if (accept("return")) {
                n = new Node(Kind.RETURN, line);
                // A bare return leaves a null, which exec turns into returning None.
                if (peek().type != TokenType.NEWLINE) n.a = expression();
            } else if (accept("break")) {
                n = new Node(Kind.BREAK, line);
            } else if (accept("continue")) {
                n = new Node(Kind.CONTINUE, line);
            } else if (accept("pass")) {
                n = new Node(Kind.PASS, line);
            } else if (accept("global") || accept("import")) {
                // The token just accepted decides whether the node is GLOBAL or IMPORT.
                n = new Node(tokens.get(p - 1).text.equals("global") ? Kind.GLOBAL : Kind.IMPORT, line);
                n.names = new ArrayList<String>();
                do {
                    n.names.add(name());
                } while (accept(","));
            } else {
                Node target = expression();
                // The target is parsed as an ordinary expression and checked afterwards; only
                // names and subscripts are assignable, so x.y = 1 or f() = 1 fails.
                if (at("=") || at("+=") || at("-=")) {
                    if (target.kind != Kind.NAME && target.kind != Kind.INDEX) {
                        throw syntaxError("can't assign to this expression", line);
                    }
                    String op = tokens.get(p++).text;
                    n = new Node(op.equals("=") ? Kind.ASSIGN : Kind.AUGASSIGN, line);
                    // Keeps only the first operator character: = for plain assignment, or + or -
                    // for augmented assignment, which exec passes to binop.
                    n.name = op.substring(0, 1);
                    n.a = target;
                    n.b = expression();
                } else {
                    n = new Node(Kind.EXPR, line);
                    n.a = target;
                }
            }
            // Every simple statement must end its line; only a statement directly before END may
            // omit the NEWLINE.
            if (peek().type != TokenType.END) expect(TokenType.NEWLINE);
            return n;
        }

        Node expression() throws ExecutionError {
            Node left = andExpr();
            while (at("or")) {
                Node n = new Node(Kind.OR, tokens.get(p++).line);
                n.a = left;
                n.b = andExpr();
                left = n;
            }
            return left;
        }

        private Node andExpr() throws ExecutionError {
            Node left = notExpr();
            while (at("and")) {
                Node n = new Node(Kind.AND, tokens.get(p++).line);
                n.a = left;
                n.b = notExpr();
                left = n;
            }
            return left;
        }

        /**
         * not binds more loosely than comparisons, so not a == b parses as not (a == b), and not
         * not x nests.
         */
        private Node notExpr() throws ExecutionError {
            if (at("not")) {
                Node n = new Node(Kind.NOT, tokens.get(p++).line);
                n.a = notExpr();
                return n;
            }
            return comparison();
        }

        /**
         * Comparisons chain into a single COMPARE node: a < b < c gives items [a, b, c] and ops
         * [<, <], evaluated as a < b and b < c. not in needs one token of lookahead, and is may be
         * followed by not.
         */
        private Node comparison() throws ExecutionError {
            Node first = arith();
            Node n = null;
            while (true) {
                String op;
                if (at("==") || at("!=") || at("<") || at("<=") || at(">") || at(">=") || at("in")) {
                    op = tokens.get(p++).text;
                } else if (at("not") && tokens.get(p + 1).text.equals("in")) {
                    p += 2;
                    op = "not in";
                } else if (accept("is")) {
                    op = accept("not") ? "is not" : "is";
                } else {
                    break;
                }
                if (n == null) {
                    n = new Node(Kind.COMPARE, first.line);
                    n.items.add(first);
                    n.ops = new ArrayList<String>();
                }
                n.ops.add(op);
                n.items.add(arith());
            }
            return n == null ? first : n;
        }

        /**
         * Loops build left-associative trees, so a - b - c becomes (a - b) - c.
         */
        private Node arith() throws ExecutionError {
            Node left = term();
            while (at("+") || at("-")) {
                left = binop(left, tokens.get(p++), false);
            }
            return left;
        }

        private Node term() throws ExecutionError {
            Node left = unary();
            while (at("*") || at("/") || at("//") || at("%")) {
                left = binop(left, tokens.get(p++), true);
            }
            return left;
        }

        /**
         * The term flag picks the level of the right operand: unary for *, /, // and %, and term
         * for + and -, so 1 + 2 * 3 becomes 1 + (2 * 3).
         */
        private Node binop(Node left, Token op, boolean term) throws ExecutionError {
            Node n = new Node(Kind.BINOP, op.line);
            n.name = op.text;
            n.a = left;
            n.b = term ? unary() : term();
            return n;
        }

        /**
         * A minus becomes a NEG node, so -2 is NEG(2), and a unary plus is dropped.
         */
        private Node unary() throws ExecutionError {
            if (at("-")) {
                Node n = new Node(Kind.NEG, tokens.get(p++).line);
                n.a = unary();
                return n;
            }
            if (accept("+")) return unary();
            return postfix();
        }

        /**
         * Calls, attribute access and subscripts chain left to right, so a.b(c)[0] becomes
         * INDEX(CALL(ATTR(a, b), [c]), 0). Each node takes the line of its opening token.
         */
        private Node postfix() throws ExecutionError {
            Node n = atom();
            while (true) {
                int line = peek().line;
                if (accept("(")) {
                    Node call = new Node(Kind.CALL, line);
                    call.a = n;
                    while (!at(")")) {
                        call.items.add(expression());
                        if (!accept(",")) break;
                    }
                    expect(")");
                    n = call;
                } else if (accept(".")) {
                    Node attr = new Node(Kind.ATTR, line);
                    attr.a = n;
                    attr.name = name();
                    n = attr;
                } else if (accept("[")) {
                    Node index = new Node(Kind.INDEX, line);
                    index.a = n;
                    index.b = expression();
                    expect("]");
                    n = index;
                } else {
                    return n;
                }
            }
        }

        /**
         * Parses the leaf expressions.
         */
        private Node atom() throws ExecutionError {
            Token t = peek();
            Node n;
            if (t.type == TokenType.NUM) {
                p++;
                n = new Node(Kind.CONST, t.line);
                n.value = t.value;
            } else if (t.type == TokenType.STR) {
                StringBuilder sb = new StringBuilder();
                while (peek().type == TokenType.STR) sb.append(tokens.get(p++).value);
                n = new Node(Kind.CONST, t.line);
                n.value = sb.toString();
            } else if (accept("True") || accept("False") || accept("None")) {
                n = new Node(Kind.CONST, t.line);
                n.value = t.text.equals("None") ? null : Boolean.valueOf(t.text.equals("True"));
            } else if (t.type == TokenType.NAME) {
                n = new Node(Kind.NAME, t.line);
                n.name = name();
            } else if (accept("(")) {
                n = expression();
                expect(")");
            } else if (accept("[")) {
                n = new Node(Kind.LIST, t.line);
                while (!at("]")) {
                    n.items.add(expression());
                    if (!accept(",")) break;
                }
                expect("]");
            } else if (accept("{")) {
                n = new Node(Kind.DICT, t.line);
                while (!at("}")) {
                    // Keys and values are added in alternating order, which the DICT case in eval
                    // reads in pairs.
                    n.items.add(expression());
                    expect(":");
                    n.items.add(expression());
                    if (!accept(",")) break;
                }
                expect("}");
            } else {
                throw error("invalid syntax");
            }
            return n;
        }
    }

    // *** Interpreter.

    static class Frame {
        /**
         * Null for the module frame, so stores go to globals and lookups skip locals; a function
         * call gets a fresh map for each call.
         */
        final Map<String, Object> locals;
        /**
         * Shares the Function's globals set, which lists the names that store must write to the
         * module namespace.
         */
        final Set<String> globalNames;
        /**
         * Updated by exec at the start of each statement, and used for the trace entry when an
         * error leaves this frame.
         */
        int line;

        /** A function's frame, or the module's for null. */
        Frame(Function f) {
            this.locals = f == null ? null : new HashMap<String, Object>();
            this.globalNames = f == null ? null : f.globals;
        }
    }

    /**
     * Break, continue and return travel as exceptions to the enclosing loop or call. The
     * four-argument super constructor disables stack trace capture, so throwing one on every loop
     * round or return is cheap.
     */
    private static class BreakSignal extends RuntimeException {
        BreakSignal() { super(null, null, false, false); }
    }

    private static class ContinueSignal extends RuntimeException {
        ContinueSignal() { super(null, null, false, false); }
    }

    private static class ReturnSignal extends RuntimeException {
        final Object value;

        ReturnSignal(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    /**
     * Runs statements in order; any signal or error stops the block at that statement.
     */
    private void execBlock(List<Node> body, Frame f) throws ExecutionError {
        for (Node n : body) {
            exec(n, f);
        }
    }

    private void exec(Node n, Frame f) throws ExecutionError {
        // Set before running the statement so an error raised anywhere inside reports this
        // statement's line.
        f.line = n.line;
        switch (n.kind) {
            case DEF: {
                // A new Function is made each time the def statement runs; its globals set is
                // collected once, here.
                Function fn = new Function(n.name, n.names, n.body);
                collectGlobals(n.body, fn.globals);
                store(n.name, fn, f);
                break;
            }
            case RETURN:
                // Unwinds to the nearest call, which returns the carried value.
                throw new ReturnSignal(n.a == null ? null : eval(n.a, f));
            case IF:
                if (truth(eval(n.a, f))) {
                    execBlock(n.body, f);
                } else if (n.orelse != null) {
                    execBlock(n.orelse, f);
                }
                break;
            case WHILE:
                // The condition is re-evaluated every round, and a break caught here ends only
                // this innermost loop.
                while (truth(eval(n.a, f))) {
                    try {
                        execBlock(n.body, f);
                    } catch (BreakSignal b) {
                        break;
                    } catch (ContinueSignal c) {
                        // next round
                    }
                }
                break;
            case FOR: {
                Object seq = eval(n.a, f);
                Iterable<?> items;
                // Iterates over a copy of the list or of the map's keys, so a body that appends to
                // the list neither changes the count of rounds nor triggers a
                // ConcurrentModificationException.
                if (seq instanceof List) {
                    items = new ArrayList<Object>((List<?>) seq);
                } else if (seq instanceof Map) {
                    items = new ArrayList<Object>(((Map<?, ?>) seq).keySet());
                } else if (seq instanceof String) {
                    // A string yields its characters as one-character strings.
                    List<String> chars = new ArrayList<String>();
                    for (char c : ((String) seq).toCharArray()) chars.add(String.valueOf(c));
                    items = chars;
                } else {
                    throw new ExecutionError("TypeError", "'" + toPyTypeString(seq) + "' object is not iterable");
                }
                for (Object item : items) {
                    store(n.name, item, f);
                    try {
                        execBlock(n.body, f);
                    } catch (BreakSignal b) {
                        break;
                    } catch (ContinueSignal c) {
                        // next item
                    }
                }
                break;
            }
            case BREAK:
                throw new BreakSignal();
            case CONTINUE:
                throw new ContinueSignal();
            case PASS:
            // GLOBAL has no runtime effect; its names were already gathered by collectGlobals when
            // the enclosing def ran.
            case GLOBAL:
                break;
            case IMPORT:
                // Binds each module under its own name in the current scope, which inside a
                // function means a local unless the name is declared global.
                for (String name : n.names) {
                    if (!modules.containsKey(name)) {
                        throw new ExecutionError("ImportError", "No module named " + name);
                    }
                    store(name, modules.get(name), f);
                }
                break;
            case ASSIGN:
                assign(n.a, eval(n.b, f), f);
                break;
            case AUGASSIGN:
                // Reads the target, evaluates the right side and combines the two with binop. With
                // x = 2, x += 1 calls binop("+", 2, 1) and stores 3. For a subscript target, the
                // container and key expressions are evaluated once here and again in assign.
                assign(n.a, binop(n.name, eval(n.a, f), eval(n.b, f)), f);
                break;
            case EXPR:
                eval(n.a, f);
                break;
            default:
                throw new ExecutionError("SystemError", "bad statement " + n.kind);
        }
    }

    /**
     * Gathers names from global statements anywhere in the body, including inside if, while and
     * for bodies and else branches, but not inside nested defs, which collect their own set when
     * they run. The position does not matter, so a global after an assignment still applies to it.
     */
    private static void collectGlobals(List<Node> body, Set<String> out) {
        for (Node n : body) {
            if (n.kind == Kind.GLOBAL) out.addAll(n.names);
            if (n.kind != Kind.DEF && n.body != null) collectGlobals(n.body, out);
            if (n.orelse != null) collectGlobals(n.orelse, out);
        }
    }

    private void store(String name, Object value, Frame f) {
        // The module frame has no locals, so its stores always reach globals; a function stores to
        // globals only for declared names.
        if (f.locals == null || f.globalNames.contains(name)) {
            globals.put(name, value);
        } else {
            f.locals.put(name, value);
        }
    }

    private void assign(Node target, Object value, Frame f) throws ExecutionError {
        if (target.kind == Kind.NAME) {
            store(target.name, value, f);
            return;
        }
        // Only INDEX targets reach here, because the parser rejects other assignment targets.
        Object container = eval(target.a, f);
        Object key = eval(target.b, f);
        if (container instanceof Map) {
            ((Map<Object, Object>) container).put(key, value);
        } else if (container instanceof List) {
            List<Object> list = (List<Object>) container;
            // Existing positions only, with negative indexes counted from the end; a list cannot
            // grow by assignment.
            list.set(index(list.size(), key), value);
        } else {
            throw new ExecutionError("TypeError", "'" + toPyTypeString(container) + "' object does not support item assignment");
        }
    }

    private Object lookup(String name, Frame f) throws ExecutionError {
        // containsKey rather than a null check, so a local bound to None is found and returns
        // null.
        if (f.locals != null && f.locals.containsKey(name)) return f.locals.get(name);
        if (globals.containsKey(name)) return globals.get(name);
        // Builtins become values here, so they can be passed around, as in apply(len, [x]).
        if (BUILTINS.contains(name)) return new BoundMethod(null, name);
        throw new ExecutionError("NameError", "name '" + name + "' is not defined");
    }

    private Object eval(Node n, Frame f) throws ExecutionError {
        switch (n.kind) {
            case CONST:
                return n.value;
            case NAME:
                return lookup(n.name, f);
            case LIST: {
                List<Object> list = new ArrayList<Object>();
                for (Node item : n.items) list.add(eval(item, f));
                return list;
            }
            case DICT: {
                // Keys and values are evaluated in source order, and the LinkedHashMap keeps that
                // order for printing and iteration.
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (int i = 0; i < n.items.size(); i += 2) {
                    map.put(eval(n.items.get(i), f), eval(n.items.get(i + 1), f));
                }
                return map;
            }
            case CALL: {
                // The callee is evaluated before the arguments, and the arguments left to right.
                Object fn = eval(n.a, f);
                List<Object> args = new ArrayList<Object>();
                for (Node item : n.items) args.add(eval(item, f));
                return call(fn, args);
            }
            case ATTR:
                // There are no attribute values, only bound methods; the name is resolved when the
                // result is called, so m.x yields a BoundMethod even if it is never called.
                return new BoundMethod(eval(n.a, f), n.name);
            case INDEX:
                return getItem(eval(n.a, f), eval(n.b, f));
            case NEG: {
                Object v = eval(n.a, f);
                // Integers are negated as long and narrowed back, so negating Integer.MIN_VALUE
                // gives the Long 2147483648.
                if (isInt(v)) return fromLong(-((Number) v).longValue());
                if (v instanceof Number) return -((Number) v).doubleValue();
                throw new ExecutionError("TypeError", "bad operand type for unary -: '" + toPyTypeString(v) + "'");
            }
            case NOT:
                return !truth(eval(n.a, f));
            case AND: {
                Object left = eval(n.a, f);
                // and and or return one of their operands rather than a boolean, and skip the
                // right side when the left decides: 0 or 'x' gives 'x', and [] and f() gives []
                // without calling f.
                return truth(left) ? eval(n.b, f) : left;
            }
            case OR: {
                Object left = eval(n.a, f);
                return truth(left) ? left : eval(n.b, f);
            }
            case BINOP:
                return binop(n.name, eval(n.a, f), eval(n.b, f));
            case COMPARE: {
                // Each middle operand is evaluated once and reused as the next left side;
                // evaluation stops at the first false comparison.
                Object left = eval(n.items.get(0), f);
                for (int i = 0; i < n.ops.size(); i++) {
                    Object right = eval(n.items.get(i + 1), f);
                    if (!compare(n.ops.get(i), left, right)) return false;
                    left = right;
                }
                return true;
            }
            default:
                throw new ExecutionError("SystemError", "bad expression " + n.kind);
        }
    }

    /**
     * Python truthiness: None, False, numeric zeros including 0.0, and empty strings, lists and
     * dicts are false, and any other object, such as a function or module, is true.
     */
    static boolean truth(Object v) {
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) return ((String) v).length() > 0;
        if (v instanceof List) return !((List) v).isEmpty();
        if (v instanceof Map) return !((Map) v).isEmpty();
        return true;
    }

    private static boolean isInt(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /**
     * Keeps results as Integer when they fit, otherwise as Long: 2147483647 + 1 becomes the Long
     * 2147483648.
     */
    private static Object fromLong(long l) {
        return (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) ? (Object) (int) l : (Object) l;
    }

    private static ExecutionError operandError(String op, Object a, Object b) {
        return new ExecutionError("TypeError", "unsupported operand type(s) for " + op + ": '"
                + toPyTypeString(a) + "' and '" + toPyTypeString(b) + "'");
    }

    /**
     * Two integers are combined in long arithmetic: 7 / 2 gives 3.5 as true division, 7 // 2 gives
     * 3, -7 // 2 gives -4 through floorDiv, and -7 % 3 gives 2 through floorMod. Booleans are not
     * Numbers, so True + 1 raises a TypeError.
     */
    static Object binop(String op, Object a, Object b) throws ExecutionError {
        if (a instanceof Number && b instanceof Number) {
            boolean ints = isInt(a) && isInt(b);
            if (ints) {
                long x = ((Number) a).longValue(), y = ((Number) b).longValue();
                // Only the first character is switched on, so / covers both / and //, which the
                // equals check then tells apart.
                switch (op.charAt(0)) {
                    case '+': return fromLong(x + y);
                    case '-': return fromLong(x - y);
                    case '*': return fromLong(x * y);
                    case '/':
                        if (y == 0) throw new ExecutionError("ZeroDivisionError", "division by zero");
                        return op.equals("//") ? fromLong(Math.floorDiv(x, y)) : (Object) ((double) x / y);
                    case '%':
                        if (y == 0) throw new ExecutionError("ZeroDivisionError", "modulo by zero");
                        return fromLong(Math.floorMod(x, y));
                }
            }
            // With any float operand both sides become doubles: 7.0 // 2 gives 3.0, and -7.5 % 2
            // gives -7.5 - floor(-3.75) * 2 = 0.5, the same sign as the divisor.
            double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
            switch (op.charAt(0)) {
                case '+': return x + y;
                case '-': return x - y;
                case '*': return x * y;
                case '/':
                    if (y == 0) throw new ExecutionError("ZeroDivisionError", "float division by zero");
                    return op.equals("//") ? Math.floor(x / y) : x / y;
                case '%':
                    if (y == 0) throw new ExecutionError("ZeroDivisionError", "float modulo");
                    return x - Math.floor(x / y) * y;
            }
        }
        // Concatenation builds a new string or list and leaves both operands unchanged.
        if (op.equals("+") && a instanceof String && b instanceof String) return (String) a + b;
        if (op.equals("+") && a instanceof List && b instanceof List) {
            List<Object> out = new ArrayList<Object>((List<?>) a);
            out.addAll((List<?>) b);
            return out;
        }
        // Repetition needs the string or list on the left: 'ab' * 3 gives ababab, 3 * 'ab' reaches
        // operandError, and a count of zero or less gives an empty result.
        if (op.equals("*") && (a instanceof String || a instanceof List) && isInt(b)) {
            int times = ((Number) b).intValue();
            if (a instanceof String) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < times; i++) sb.append(a);
                return sb.toString();
            }
            List<Object> out = new ArrayList<Object>();
            for (int i = 0; i < times; i++) out.addAll((List<?>) a);
            return out;
        }
        throw operandError(op, a, b);
    }

    /**
     * Two integers compare as long and mixed numbers as double, so 1 == 1.0 is true where
     * Integer.equals(Double) would be false; other values use equals, so lists and dicts compare
     * by content.
     */
    static boolean pyEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (isInt(a) && isInt(b)) return ((Number) a).longValue() == ((Number) b).longValue();
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    static boolean compare(String op, Object a, Object b) throws ExecutionError {
        if (op.equals("==")) return pyEquals(a, b);
        if (op.equals("!=")) return !pyEquals(a, b);
        // Identity, except that two Booleans also match by value, so x is True holds for any true
        // Boolean; null is null is true.
        if (op.equals("is")) return a == b || (a instanceof Boolean && a.equals(b));
        if (op.equals("is not")) return !compare("is", a, b);
        // Substring test for two strings, key test for dicts, and pyEquals membership for lists,
        // so 1.0 in [1] is true; any other container raises a TypeError.
        if (op.equals("in") || op.equals("not in")) {
            boolean found;
            if (b instanceof String && a instanceof String) {
                found = ((String) b).contains((String) a);
            } else if (b instanceof Map) {
                found = ((Map) b).containsKey(a);
            } else if (b instanceof List) {
                found = false;
                for (Object item : (List) b) {
                    if (pyEquals(a, item)) {
                        found = true;
                        break;
                    }
                }
            } else {
                throw new ExecutionError("TypeError", "argument of type '" + toPyTypeString(b) + "' is not iterable");
            }
            // Comparing against the operator flips the result for not in.
            return op.equals("in") == found;
        }
        int c;
        if (a instanceof Number && b instanceof Number) {
            // Numbers order by their double values, and strings by String.compareTo, which
            // compares UTF-16 code units.
            c = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String && b instanceof String) {
            c = ((String) a).compareTo((String) b);
        } else {
            throw new ExecutionError("TypeError", "'" + op + "' not supported between instances of '"
                    + toPyTypeString(a) + "' and '" + toPyTypeString(b) + "'");
        }
        if (op.equals("<")) return c < 0;
        if (op.equals("<=")) return c <= 0;
        if (op.equals(">")) return c > 0;
        // Only >= is left at this point.
        return c >= 0;
    }

    /**
     * Turns a script index into a Java one for a sequence of the given size. For size 3, key -1
     * gives 2, while -4 and 3 both raise an IndexError. Non-integer keys, including 1.0, raise a
     * TypeError.
     */
    private static int index(int size, Object key) throws ExecutionError {
        if (!isInt(key)) {
            throw new ExecutionError("TypeError", "indices must be integers, not " + toPyTypeString(key));
        }
        int i = ((Number) key).intValue();
        if (i < 0) i += size;
        if (i < 0 || i >= size) throw new ExecutionError("IndexError", "index out of range");
        return i;
    }

    static Object getItem(Object container, Object key) throws ExecutionError {
        if (container instanceof Map) {
            Map map = (Map) container;
            // containsKey separates a missing key, which raises a KeyError carrying the key's
            // printed form, from a key mapped to None, which returns null.
            if (!map.containsKey(key)) throw new ExecutionError("KeyError", toPyString(key));
            return map.get(key);
        }
        if (container instanceof List) {
            List list = (List) container;
            return list.get(index(list.size(), key));
        }
        if (container instanceof String) {
            String s = (String) container;
            // Indexing a string yields a one-character string.
            return String.valueOf(s.charAt(index(s.length(), key)));
        }
        throw new ExecutionError("TypeError", "'" + toPyTypeString(container) + "' object is not subscriptable");
    }

    /**
     * Runs a script Function in a fresh Frame, so recursive calls keep separate locals; other
     * callables are dispatched through BoundMethod.
     */
    private Object call(Object fn, List<Object> args) throws ExecutionError {
        if (fn instanceof Function) {
            Function func = (Function) fn;
            // Arguments must match the parameters exactly; there are no defaults or keyword
            // arguments.
            if (args.size() != func.params.size()) {
                throw new ExecutionError("TypeError", func.name + "() takes " + func.params.size()
                        + " positional arguments but " + args.size() + " were given");
            }
            Frame frame = new Frame(func);
            for (int i = 0; i < args.size(); i++) {
                // Parameters are always put into locals directly, even when the body also declares
                // the same name global.
                frame.locals.put(func.params.get(i), args.get(i));
            }
            try {
                execBlock(func.body, frame);
            } catch (ReturnSignal r) {
                return r.value;
            } catch (BreakSignal | ContinueSignal s) {
                // A break or continue outside a loop reaches the function boundary and becomes an
                // error here.
                throw new ExecutionError("SyntaxError", "'break' or 'continue' outside loop");
            } catch (ExecutionError e) {
                // Each function frame the error leaves adds its current line and the function's
                // name.
                e.trace.add("line " + frame.line + " in " + func.name);
                throw e;
            }
            // Falling off the end of the body returns None.
            return null;
        }
        if (fn instanceof BoundMethod) {
            BoundMethod m = (BoundMethod) fn;
            if (m.self == null) return callBuiltin(m.name, args);
            if (m.self instanceof String || m.self instanceof List || m.self instanceof Map) {
                return callValueMethod(m.self, m.name, args);
            }
            return callJava(m.self, m.name, args);
        }
        throw new ExecutionError("TypeError", "'" + toPyTypeString(fn) + "' object is not callable");
    }

    /**
     * Throws the Python-style message for a wrong argument count.
     */
    private static void arity(String name, List<Object> args, int n) throws ExecutionError {
        if (args.size() != n) {
            throw new ExecutionError("TypeError", name + "() takes exactly " + n + " argument(s) ("
                    + args.size() + " given)");
        }
    }

    /**
     * Implements the builtins. apply(f, [a, b]) calls f(a, b) with a copy of the list, and print
     * joins its arguments with single spaces, strings raw and others in printed form, so
     * print('a', 1, None) sends "a 1 None".
     */
    private Object callBuiltin(String name, List<Object> args) throws ExecutionError {
        if (name.equals("apply")) {
            arity(name, args, 2);
            if (!(args.get(1) instanceof List)) {
                throw new ExecutionError("TypeError", "apply() arg 2 must be a list");
            }
            return call(args.get(0), new ArrayList<Object>((List<?>) args.get(1)));
        }
        if (name.equals("print")) {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(a instanceof String ? a : toPyString(a));
            }
            if (client != null) client.print(sb.toString());
            return null;
        }
        // len, str and int all take exactly one argument.
        arity(name, args, 1);
        Object v = args.get(0);
        // len counts string characters, list elements and dict entries.
        if (name.equals("len")) {
            if (v instanceof String) return ((String) v).length();
            if (v instanceof List) return ((List) v).size();
            if (v instanceof Map) return ((Map) v).size();
            throw new ExecutionError("TypeError", "object of type '" + toPyTypeString(v) + "' has no len()");
        }
        if (name.equals("str")) {
            // Strings come back unchanged, while other values use the printed form, so str(['x'])
            // is "['x']" with the quotes.
            return v instanceof String ? v : toPyString(v);
        }
        // int()
        if (v instanceof Number) return fromLong(((Number) v).longValue());
        // int(True) gives 1 and int(False) gives 0.
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        // Numbers go through longValue, which truncates toward zero so int(-2.7) gives -2. Strings
        // are trimmed and parsed as whole numbers, so int(' 42 ') gives 42 and int('4.2') raises a
        // ValueError.
        try {
            return fromLong(Long.parseLong(String.valueOf(v).trim()));
        } catch (NumberFormatException e) {
            throw new ExecutionError("ValueError", "invalid literal for int(): " + toPyString(v));
        }
    }

    /** The few methods of str, list and dict that the bundled script uses. */
    private static Object callValueMethod(Object self, String name, List<Object> args) throws ExecutionError {
        if (self instanceof String && name.equals("startswith")) {
            arity(name, args, 1);
            return ((String) self).startsWith(String.valueOf(args.get(0)));
        }
        // The separator is matched literally, not as a pattern, and empty pieces are kept: a,,b
        // split on a comma gives three parts, the middle one empty, and a string without the
        // separator gives a one-element list.
        if (self instanceof String && name.equals("split")) {
            arity(name, args, 1);
            String sep = String.valueOf(args.get(0));
            List<Object> parts = new ArrayList<Object>();
            String s = (String) self;
            int start = 0, at;
            while ((at = s.indexOf(sep, start)) >= 0) {
                parts.add(s.substring(start, at));
                start = at + sep.length();
            }
            parts.add(s.substring(start));
            return parts;
        }
        if (self instanceof List && name.equals("append")) {
            arity(name, args, 1);
            ((List<Object>) self).add(args.get(0));
            return null;
        }
        if (self instanceof Map && name.equals("get")) {
            // One or two arguments are allowed; for any other count the error reports two as
            // expected.
            if (args.size() != 1 && args.size() != 2) arity(name, args, 2);
            Map map = (Map) self;
            // A present key returns its value even when that is None; a missing key returns the
            // default, or None without one.
            return map.containsKey(args.get(0)) ? map.get(args.get(0)) : (args.size() > 1 ? args.get(1) : null);
        }
        throw new ExecutionError("AttributeError", "'" + toPyTypeString(self) + "' object has no attribute '" + name + "'");
    }

    /**
     * Scans the object's public methods, including inherited ones, for the name and the argument
     * count, converting each argument; the first method whose arguments all convert is invoked.
     * Class.getMethods has no defined order, so among overloads that all fit, the one chosen is
     * not fixed.
     */
    private static Object callJava(Object self, String name, List<Object> args) throws ExecutionError {
        boolean named = false;
        for (Method m : self.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            named = true;
            Class<?>[] types = m.getParameterTypes();
            if (types.length != args.size()) continue;
            Object[] converted = new Object[types.length];
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                converted[i] = convert(args.get(i), types[i]);
                fits = converted[i] != NO_FIT;
            }
            if (!fits) continue;
            try {
                // Lets public methods declared in non-public classes be invoked, which would
                // otherwise fail with IllegalAccessException.
                m.setAccessible(true);
                return fromJava(m.invoke(self, converted));
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                // An ExecutionError thrown by the Java method, such as one from signalError, keeps
                // its own type; any other exception becomes an error typed by its simple class
                // name.
                if (t instanceof ExecutionError) throw (ExecutionError) t;
                throw new ExecutionError(t.getClass().getSimpleName(), String.valueOf(t.getMessage()), t);
            } catch (IllegalAccessException e) {
                throw new ExecutionError("TypeError", e.toString(), e);
            }
        }
        // An existing name with no fitting overload gives a TypeError; an unknown name gives an
        // AttributeError.
        if (named) {
            throw new ExecutionError("TypeError", name + "() does not take these arguments: " + toPyString(args));
        }
        throw new ExecutionError("AttributeError", "'" + toPyTypeString(self) + "' object has no attribute '" + name + "'");
    }

    /**
     * A sentinel distinct from null, because null is a valid converted argument for a reference
     * parameter.
     */
    private static final Object NO_FIT = new Object();

    /**
     * Maps a script value onto one Java parameter type, or returns NO_FIT. None fits only
     * reference types. Integers fit int, long, float and double, while floats fit only float and
     * double. A Boolean fits boolean or a matching reference type. Anything else fits when it is
     * an instance of the type, so a script list can be passed to a java.util.List parameter.
     */
    private static Object convert(Object v, Class<?> type) {
        if (v == null) return type.isPrimitive() ? NO_FIT : null;
        if (v instanceof Number) {
            Number n = (Number) v;
            boolean integral = isInt(v);
            if (type == int.class || type == Integer.class) return integral ? (Object) n.intValue() : NO_FIT;
            if (type == long.class || type == Long.class) return integral ? (Object) n.longValue() : NO_FIT;
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        if (type == boolean.class) return v instanceof Boolean ? v : NO_FIT;
        return type.isInstance(v) ? v : NO_FIT;
    }

    /**
     * Brings Java return values into the interpreter's number kinds: Float widens to Double, and
     * Long, Short and Byte narrow to Integer when they fit. A void method's null result becomes
     * None.
     */
    private static Object fromJava(Object v) {
        if (v instanceof Float) return ((Float) v).doubleValue();
        if (v instanceof Long || v instanceof Short || v instanceof Byte) return fromLong(((Number) v).longValue());
        return v;
    }
}
