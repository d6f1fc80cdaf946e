// Stand-in for org.zamia: a small working replacement written from this project's calls.
package org.zamia.instgraph;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zamia.SourceLocation;
import org.zamia.ZamiaException;
import org.zamia.instgraph.IGObject.IGDirection;
import org.zamia.instgraph.IGObject.IGObjectCat;
import org.zamia.instgraph.IGType.TypeCat;

/**
 * Reads VHDL files (addFile, an entity before its architecture) and hands out the elaborated module
 * of an entity (elaborate(name), or elaborate(null) for the last one read with an architecture).
 * It elaborates as it reads: generics take their defaults, integer expressions are folded, constants
 * become their IGStaticValue, case and when/else become IGSequentialIf chains, a concurrent
 * assignment becomes a process sensitive to the signals it reads, rising_edge(s) becomes
 * s'event and s = '1'. Operators are IGOperationInvokeSubprogram of built-ins named by the quoted
 * operator ("\"+\""; parameters l and r), to_unsigned, resize, unsigned(x), ... keep their name.
 */
public class IGManager {

    private record Tok(int kind, String text, int line) { }

    private static final int ID = 0, NUM = 1, CHR = 2, STR = 3, SYM = 4, END = 5;

    private static final String KEYWORDS = " abs and architecture begin case constant downto else elsif end entity exit for"
            + " function generic if in is loop mod nand next nor not null of or others out port process range rem report"
            + " select severity signal then to type until use variable wait when while with xnor xor ";

    private static final String[] LEVELS = {" and or xor nand nor xnor ", " = /= < <= > >= ", " + - & ", " * / mod rem "};

    private static final Pattern TOKEN = Pattern.compile("(\\s+|--.*)|[box]\"(\\w*)\"|([a-z]\\w*)|(\\d[\\w#]*)|('.')"
            + "|\"(?:[^\"\\n]|\"\")*\"|<=|:=|=>|/=|>=|\\*\\*|[();:,.'<>=+\\-*/&|]", Pattern.CASE_INSENSITIVE);

    private static final class Scope extends HashMap<String, Object> {
        Scope(Map<String, Object> outer) {
            super(outer);
        }
    }

    /** An aggregate until the context gives its type. */
    private static final class Aggregate extends IGOperation {
        final List<IGOperation> fElements = new ArrayList<>();
        IGOperation fOthers;

        Aggregate(SourceLocation location) {
            super(null, location);
        }
    }

    private final Map<String, IGModule> fModules = new HashMap<>();
    private final Map<String, Scope> fScopes = new HashMap<>();
    private final Scope fStd = new Scope(Map.of());
    private final IGTypeStatic fSlv, fUnsigned, fSigned;
    private IGModule fLast;
    private String fFile;
    private List<Tok> fToks;
    private int fPos;
    private IGContainer fProcess;

    public IGManager() {
        IGTypeStatic sl = IGTypeStatic.STD_LOGIC;
        fSlv = new IGTypeStatic(TypeCat.ARRAY, "std_logic_vector", 0, 0, false, false, sl, null);
        fUnsigned = new IGTypeStatic(TypeCat.ARRAY, "unsigned", 0, 0, false, false, sl, null);
        fSigned = new IGTypeStatic(TypeCat.ARRAY, "signed", 0, 0, false, false, sl, null);
        for (IGTypeStatic t : new IGTypeStatic[] {sl, IGTypeStatic.BOOLEAN, IGTypeStatic.INTEGER, IGTypeStatic.SEVERITY, fSlv, fUnsigned, fSigned}) {
            declareType(fStd, t.getId(), t);
        }
        fStd.put("std_ulogic", sl);
        fStd.put("std_ulogic_vector", fSlv);
        fStd.put("natural", IGTypeStatic.integer(0, Integer.MAX_VALUE, true));
        fStd.put("positive", IGTypeStatic.integer(1, Integer.MAX_VALUE, true));
    }

    public void addFile(String path) throws ZamiaException {
        String s;
        try {
            s = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new ZamiaException("cannot read " + path + " (" + e + ")", null);
        }
        fFile = path;
        fToks = new ArrayList<>();
        fPos = 0;
        int line = 1;
        Matcher m = TOKEN.matcher(s);
        for (int i = 0; i < s.length(); i = m.end()) {
            if (!m.region(i, s.length()).lookingAt()) {
                throw new ZamiaException("syntax error: unexpected character " + s.charAt(i), new SourceLocation(path, line));
            }
            String g = m.group(), bits = "";
            for (char d : m.group(2) != null ? m.group(2).replace("_", "").toCharArray() : new char[0]) {
                int base = " b ox".indexOf(Character.toLowerCase(g.charAt(0))), v = Character.digit(d, 1 << base);
                if (v < 0) {
                    throw new ZamiaException("syntax error: bad bit string " + g, new SourceLocation(path, line));
                }
                bits += Integer.toBinaryString(v | 1 << base).substring(1);
            }
            int kind = m.group(1) != null ? -1 : m.group(3) != null ? ID : m.group(4) != null ? NUM : m.group(5) != null ? CHR : SYM;
            if (kind == ID || kind == CHR) {
                g = kind == ID ? g.toLowerCase() : g.toUpperCase();
            } else if (g.startsWith("\"") || m.group(2) != null) {
                kind = STR;
                g = m.group(2) != null ? bits : g.substring(1, g.length() - 1).replace("\"\"", "\"");
            }
            if (kind >= 0) {
                fToks.add(new Tok(kind, kind == NUM ? g.replace("_", "") : g, line));
            }
            line += m.group().chars().filter(c -> c == '\n').count();
        }
        fToks.add(new Tok(END, "end of file", line));
        fToks.add(fToks.get(fToks.size() - 1));
        while (tok().kind != END) {
            if (accept("library") || accept("use")) {
                while (!accept(";")) {
                    next(tok().kind);
                }
            } else if (accept("entity")) {
                entity();
            } else if (accept("architecture")) {
                architecture();
            } else {
                throw syntax("entity or architecture");
            }
        }
    }

    public IGModule elaborate(String top) throws ZamiaException {
        IGModule m = top == null ? fLast : fModules.get(top.toLowerCase());
        if (m == null || !m.fHasArchitecture) {
            throw new ZamiaException(top == null ? "no architecture was read" : "no architecture of " + top + " was read", null);
        }
        return m;
    }

    private Tok tok() {
        return fToks.get(fPos);
    }

    private boolean is(String text) {
        return (tok().kind == ID || tok().kind == SYM) && tok().text.equals(text);
    }

    private boolean accept(String text) {
        boolean yes = is(text);
        fPos += yes ? 1 : 0;
        return yes;
    }

    private void expect(String text) throws ZamiaException {
        if (!accept(text)) {
            throw syntax("'" + text + "'");
        }
    }

    /** The text of the current token, which must be of the kind (an ID must not be a keyword); moves on. */
    private String next(int kind) throws ZamiaException {
        if (tok().kind != kind || kind == ID && KEYWORDS.contains(" " + tok().text + " ") || kind == END) {
            throw syntax(kind == ID ? "an identifier" : kind == END ? "';'" : "a literal");
        }
        return fToks.get(fPos++).text;
    }

    /** true after "to", false after "downto". */
    private boolean ascending() throws ZamiaException {
        if (accept("to")) {
            return true;
        }
        if (accept("downto")) {
            return false;
        }
        throw syntax("'to' or 'downto'");
    }

    private String operator(String ops) {
        return (tok().kind == ID || tok().kind == SYM) && ops.contains(" " + tok().text + " ") ? fToks.get(fPos++).text : null;
    }

    private void end(String keyword) throws ZamiaException {
        expect("end");
        accept(keyword);
        fPos += tok().kind == ID && !KEYWORDS.contains(" " + tok().text + " ") ? 1 : 0;
        expect(";");
    }

    private SourceLocation loc() {
        return new SourceLocation(fFile, tok().line);
    }

    private ZamiaException syntax(String expected) {
        return new ZamiaException("syntax error: expected " + expected + ", found '" + tok().text + "'", loc());
    }

    private void entity() throws ZamiaException {
        IGModule m = new IGModule(tok().text, loc());
        String name = next(ID);
        expect("is");
        Scope sc = new Scope(fStd);
        for (String part : new String[] {"generic", "port"}) {
            if (accept(part)) {
                expect("(");
                do {
                    objects(sc, m.getStructure().getContainer(), part.equals("port") ? IGObjectCat.SIGNAL : IGObjectCat.CONSTANT,
                            part.equals("port") ? IGDirection.IN : IGDirection.NONE);
                } while (accept(";"));
                expect(")");
                expect(";");
            }
        }
        end("entity");
        fModules.put(name, m);
        fScopes.put(name, sc);
    }

    private void architecture() throws ZamiaException {
        next(ID);
        expect("of");
        IGModule m = fModules.get(tok().text);
        if (m == null || m.fHasArchitecture) {
            throw new ZamiaException(m == null ? "entity " + tok().text + " not found" : "a second architecture is not supported", loc());
        }
        Scope sc = new Scope(fScopes.get(next(ID)));
        expect("is");
        IGStructure st = m.getStructure();
        decls(sc, st.getContainer());
        while (!is("end")) {
            concurrent(sc, st);
        }
        end("architecture");
        m.fHasArchitecture = true;
        fLast = m;
    }

    /** a, b : [mode] subtype [:= value]; ports are signals with a direction (default in). */
    private void objects(Scope sc, IGContainer c, IGObjectCat cat, IGDirection dir) throws ZamiaException {
        SourceLocation l = loc();
        List<String> names = new ArrayList<>();
        do {
            names.add(next(ID));
        } while (accept(","));
        expect(":");
        IGDirection d = accept("out") ? IGDirection.OUT : accept("inout") ? IGDirection.INOUT : accept("buffer") ? IGDirection.BUFFER : dir;
        accept("in");
        IGType t = subtype(sc);
        IGOperation init = accept(":=") ? coerce(expr(sc, 0), t) : null;
        t = init != null && t.getCat() == TypeCat.ARRAY && t.getLength() < 0 ? init.getType() : t;
        for (String n : names) {
            IGObject o = new IGObject(cat, n, t, init, d, l);
            c.fItems.add(o);
            sc.put(n, o);
        }
    }

    private void decls(Scope sc, IGContainer c) throws ZamiaException {
        while (!accept("begin")) {
            IGObjectCat cat = accept("signal") ? IGObjectCat.SIGNAL : accept("variable") ? IGObjectCat.VARIABLE
                    : accept("constant") ? IGObjectCat.CONSTANT : null;
            if (cat != null) {
                objects(sc, c, cat, IGDirection.NONE);
            } else if (accept("type")) {
                String n = next(ID), lits = "";
                expect("is");
                expect("(");
                do {
                    lits += " " + next(tok().kind == CHR ? CHR : ID);
                } while (accept(","));
                expect(")");
                declareType(sc, n, IGTypeStatic.enumType(n, lits.substring(1)));
            } else if (accept("subtype")) {
                String n = next(ID);
                expect("is");
                sc.put(n, subtype(sc));
            } else {
                throw syntax("a declaration");
            }
            expect(";");
        }
    }

    private static void declareType(Scope sc, String name, IGTypeStatic t) {
        sc.put(name, t);
        for (int i = 0; t.fLiterals != null && i < t.fLiterals.length; i++) {
            sc.put(t.fLiterals[i], new IGStaticValue(t, null, i));
        }
    }

    /** type [range l to r] or array_type(l downto r) */
    private IGType subtype(Scope sc) throws ZamiaException {
        SourceLocation l = loc();
        if (!(sc.get(next(ID)) instanceof IGTypeStatic t)) {
            throw new ZamiaException("unknown type " + fToks.get(fPos - 1).text, l);
        }
        if (!accept("range") && (t.getCat() != TypeCat.ARRAY || !accept("("))) {
            return t;
        }
        long left = staticInt(expr(sc, 0));
        boolean asc = ascending();
        long right = staticInt(expr(sc, 0));
        if (t.getCat() != TypeCat.ARRAY) {
            return IGTypeStatic.integer(left, right, asc);
        }
        expect(")");
        return t.array(left, right, asc);
    }

    private static long staticInt(IGOperation op) throws ZamiaException {
        if (op instanceof IGStaticValue v && op.getType().getCat() == TypeCat.INTEGER) {
            return v.getNum();
        }
        throw new ZamiaException("static integer expected: " + op.toHRString(), op.computeSourceLocation());
    }

    private void concurrent(Scope sc, IGStructure st) throws ZamiaException {
        SourceLocation l = loc();
        String label = tok().kind == ID && fToks.get(fPos + 1).text.equals(":") ? next(ID) : null;
        fPos += label != null ? 1 : 0;
        List<IGOperation> sens = new ArrayList<>();
        if (accept("process")) {
            if (accept("(")) {
                do {
                    sens.add(signal(sc));
                } while (accept(","));
                expect(")");
            }
            accept("is");
            sc = new Scope(sc);
            fProcess = new IGContainer();
            decls(sc, fProcess);
            IGSequenceOfStatements body = seq(sc);
            end("process");
            st.fStatements.add(new IGProcess(label, fProcess, body, sens, l));
            return;
        }
        if (tok().text.matches("entity|component|with|for|if|assert|block") || fToks.get(fPos + 1).text.matches("port|generic")) {
            throw new ZamiaException("'" + tok().text + "' statements are not supported", l);
        }
        IGOperation target = name(sc);
        expect("<=");
        IGSequentialStatement s = conditional(sc, target, l);
        signals(s, sens);
        st.fStatements.add(new IGProcess(label, new IGContainer(), new IGSequenceOfStatements(l, s), sens, l));
    }

    /** value [when cond else value ...] ; */
    private IGSequentialStatement conditional(Scope sc, IGOperation target, SourceLocation l) throws ZamiaException {
        IGSequentialStatement a = assign(target, expr(sc, 0), l);
        if (!accept("when")) {
            expect(";");
            return a;
        }
        IGOperation c = cond(sc);
        expect("else");
        return new IGSequentialIf(c, new IGSequenceOfStatements(l, a), new IGSequenceOfStatements(l, conditional(sc, target, l)), l);
    }

    private IGOperation signal(Scope sc) throws ZamiaException {
        IGOperation s = name(sc);
        if (s instanceof IGOperationObject o && o.getObject().getCat() == IGObjectCat.SIGNAL) {
            return s;
        }
        throw new ZamiaException("signal expected: " + s.toHRString(), s.computeSourceLocation());
    }

    /** Adds the signals that item reads (not those it assigns) to out, each once. */
    private static void signals(IGItem item, List<IGOperation> out) {
        if (item instanceof IGSequenceOfStatements sos) {
            for (int i = 0; i < sos.getNumStatements(); i++) {
                signals(sos.getStatement(i), out);
            }
        } else if (item instanceof IGSequentialAssignment a) {
            signals(a.getValue(), out);
        } else if (item instanceof IGOperationObject o) {
            if (o.getObject().getCat() == IGObjectCat.SIGNAL && out.stream().noneMatch(x -> ((IGOperationObject) x).getObject() == o.getObject())) {
                out.add(o);
            }
        } else if (item != null) {
            if (item instanceof IGSequentialIf f) {
                signals(f.getThenSOS(), out);
                signals(f.getElseSOS(), out);
            }
            for (int i = 0; i < item.getNumChildren(); i++) {
                signals(item.getChild(i), out);
            }
        }
    }

    private IGSequenceOfStatements seq(Scope sc) throws ZamiaException {
        IGSequenceOfStatements sos = new IGSequenceOfStatements(loc());
        while (!tok().text.matches("end|else|elsif|when")) {
            IGSequentialStatement s = statement(sc);
            if (s != null) {
                sos.add(s);
            }
        }
        return sos;
    }

    private IGSequentialStatement statement(Scope sc) throws ZamiaException {
        fPos += tok().kind == ID && fToks.get(fPos + 1).text.equals(":") ? 2 : 0;
        SourceLocation l = loc();
        if (accept("if") || accept("elsif")) {
            IGOperation c = cond(sc);
            expect("then");
            IGSequenceOfStatements thenSOS = seq(sc), elseSOS = null;
            if (is("elsif")) {
                elseSOS = new IGSequenceOfStatements(loc(), statement(sc));
            } else {
                elseSOS = accept("else") ? seq(sc) : null;
                end("if");
            }
            return new IGSequentialIf(c, thenSOS, elseSOS, l);
        } else if (accept("case")) {
            IGOperation sel = expr(sc, 0);
            expect("is");
            List<IGOperation> conds = new ArrayList<>();
            List<IGSequenceOfStatements> bodies = new ArrayList<>();
            IGSequenceOfStatements tail = null;
            while (accept("when")) {
                IGOperation c = null;
                while (!accept("others") && (c == null || accept("|"))) {
                    IGOperation eq = binary("=", sel, expr(sc, 0));
                    c = c == null ? eq : binary("or", c, eq);
                }
                expect("=>");
                if (c == null) {
                    tail = seq(sc);
                } else {
                    conds.add(c);
                    bodies.add(seq(sc));
                }
            }
            end("case");
            for (int i = conds.size() - 1; i >= 0; i--) {
                tail = new IGSequenceOfStatements(l, new IGSequentialIf(conds.get(i), bodies.get(i), tail, l));
            }
            return tail;
        } else if (accept("for")) {
            IGObject counter = new IGObject(IGObjectCat.VARIABLE, next(ID), IGTypeStatic.INTEGER, null, IGDirection.NONE, l);
            fProcess.fItems.add(counter);
            expect("in");
            IGOperation left = expr(sc, 0);
            IGItem range = left;
            if (!(left instanceof IGOperationAttribute)) {
                boolean asc = ascending();
                range = new IGRange(left, expr(sc, 0), IGStaticValue.bool(asc, l), l);
            }
            sc = new Scope(sc);
            sc.put(counter.getId(), counter);
            expect("loop");
            IGSequenceOfStatements body = seq(sc);
            end("loop");
            return new IGSequentialLoop(range, counter, body, l);
        } else if (accept("wait")) {
            List<IGOperation> sens = new ArrayList<>();
            while (accept(sens.isEmpty() ? "on" : ",")) {
                sens.add(signal(sc));
            }
            IGOperation c = accept("until") ? cond(sc) : null;
            expect(";");
            if (sens.isEmpty()) {
                signals(c, sens);
            }
            return new IGSequentialWait(c, sens, l);
        } else if (accept("assert")) {
            IGOperation c = cond(sc);
            while (accept("report") || !is("severity") && !is(";")) {
                next(tok().kind);
            }
            IGOperation severity = accept("severity") ? expr(sc, 0) : new IGStaticValue(IGTypeStatic.SEVERITY, l, 2);
            expect(";");
            return new IGSequentialAssert(c, severity, l);
        } else if (accept("null")) {
            expect(";");
            return null;
        } else if (tok().text.matches("while|loop|report|next|exit|return")) {
            throw new ZamiaException("'" + tok().text + "' statements are not supported", l);
        }
        IGOperation target = name(sc);
        if (!accept("<=")) {
            expect(":=");
        }
        IGSequentialStatement s = assign(target, expr(sc, 0), l);
        expect(";");
        return s;
    }

    private IGSequentialStatement assign(IGOperation target, IGOperation value, SourceLocation l) throws ZamiaException {
        IGOperation root = target;
        while (root instanceof IGOperationIndex || root instanceof IGOperationSlice) {
            root = root.getOperand(0);
        }
        if (!(root instanceof IGOperationObject o) || o.getObject().getCat() == IGObjectCat.CONSTANT) {
            throw new ZamiaException("cannot assign to " + target.toHRString(), l);
        }
        return new IGSequentialAssignment(target, coerce(value, target.getType()), l);
    }

    private IGOperation cond(Scope sc) throws ZamiaException {
        IGOperation c = expr(sc, 0);
        if (c.getType() == null || !c.getType().isBool()) {
            throw new ZamiaException("condition is not boolean: " + c.toHRString(), c.computeSourceLocation());
        }
        return c;
    }

    /** Operators of precedence level and above. */
    private IGOperation expr(Scope sc, int level) throws ZamiaException {
        if (level == LEVELS.length) {
            String op = operator(" not abs ");
            IGOperation l = op != null ? unary(op, primary(sc)) : primary(sc);
            return accept("**") ? binary("**", l, primary(sc)) : l;
        }
        IGOperation l = level == 2 && accept("-") ? unary("-", expr(sc, 3)) : expr(sc, level + 1);
        for (String op; (op = operator(LEVELS[level])) != null; ) {
            l = binary(op, l, expr(sc, level + 1));
        }
        return l;
    }

    private IGOperation primary(Scope sc) throws ZamiaException {
        Tok t = tok();
        SourceLocation l = loc();
        if (t.kind == NUM) {
            String[] d = (next(NUM) + "#").split("#");
            try {
                return new IGStaticValue(IGTypeStatic.INTEGER, l, Long.parseLong(d[d.length - 1], d.length > 1 ? Integer.parseInt(d[0]) : 10));
            } catch (NumberFormatException e) {
                throw new ZamiaException("syntax error: bad number " + t.text, l);
            }
        } else if (t.kind == CHR && sc.get(next(CHR)) instanceof IGStaticValue v) {
            return new IGStaticValue(v.getType(), l, v.getNum());
        } else if (t.kind == STR && next(STR).toUpperCase().matches("[UX01ZWLH-]+")) {
            return new IGStaticValue(fSlv.array(t.text.length() - 1, 0, false), l, t.text.toUpperCase());
        } else if (t.kind == CHR || t.kind == STR) {
            throw new ZamiaException("unknown literal " + t.text, l);
        } else if (accept("(")) {
            Aggregate a = new Aggregate(l);
            do {
                if (accept("others")) {
                    expect("=>");
                    a.fOthers = expr(sc, 0);
                } else {
                    a.fElements.add(expr(sc, 0));
                }
            } while (accept(","));
            expect(")");
            return a.fElements.size() == 1 && a.fOthers == null ? a.fElements.get(0) : a;
        }
        return name(sc);
    }

    /** A name with its call, index, slice and attribute suffixes. */
    private IGOperation name(Scope sc) throws ZamiaException {
        SourceLocation l = loc();
        String n = next(ID);
        Object o = sc.get(n);
        IGOperation r;
        if (o == null && n.matches("rising_edge|falling_edge|to_unsigned|to_signed|to_integer|resize|shift_left|shift_right")) {
            r = builtin(n, args(sc), l);
        } else if (o instanceof IGTypeStatic t && is("(")) {
            r = convert(t, args(sc), l);
        } else if (o instanceof IGStaticValue v) {
            r = new IGStaticValue(v.getType(), l, v.getNum());
        } else if (o instanceof IGObject obj) {
            r = obj.getCat() == IGObjectCat.CONSTANT && obj.getInitialValue() instanceof IGStaticValue v ? v : new IGOperationObject(obj, l);
        } else {
            throw new ZamiaException("unknown name " + n, l);
        }
        while (true) {
            IGType t = r.getType();
            if (t != null && t.getCat() == TypeCat.ARRAY && accept("(")) {
                IGOperation i = expr(sc, 0);
                if (is("to") || is("downto")) {
                    boolean asc = ascending();
                    IGOperation j = expr(sc, 0);
                    r = new IGOperationSlice(r, new IGRange(i, j, IGStaticValue.bool(asc, l), l), ((IGTypeStatic) t).array(staticInt(i), staticInt(j), asc), l);
                } else {
                    r = new IGOperationIndex(r, i, t.fElementType, l);
                }
                expect(")");
            } else if (is("'") && fToks.get(fPos + 1).kind == ID) {
                fPos += 2;
                r = attribute(r, fToks.get(fPos - 1).text, l);
            } else {
                return r;
            }
        }
    }

    private List<IGOperation> args(Scope sc) throws ZamiaException {
        List<IGOperation> a = new ArrayList<>();
        expect("(");
        do {
            a.add(expr(sc, 0));
        } while (accept(","));
        expect(")");
        return a;
    }

    /** 'event, 'range, or 'left, 'right, 'high, 'low, 'length as static values. */
    private IGOperation attribute(IGOperation p, String a, SourceLocation l) throws ZamiaException {
        IGType t = p.getType();
        if (a.equals("event") && p instanceof IGOperationObject o && o.getObject().getCat() == IGObjectCat.SIGNAL) {
            return new IGOperationAttribute(IGOperationAttribute.AttrOp.EVENT, p, IGTypeStatic.BOOLEAN, l);
        } else if (a.equals("event") || t == null || t.getCat() != TypeCat.INTEGER && t.getLength() < 0) {
            throw new ZamiaException("attribute " + a + " of " + p.toHRString() + " is not supported", l);
        } else if (a.equals("range")) {
            return new IGOperationAttribute(IGOperationAttribute.AttrOp.RANGE, p, IGTypeStatic.integer(t.fLeft, t.fRight, t.fAscending), l);
        }
        long v = switch (a) {
            case "left" -> t.fLeft;
            case "right" -> t.fRight;
            case "high" -> Math.max(t.fLeft, t.fRight);
            case "low" -> Math.min(t.fLeft, t.fRight);
            case "length" -> t.getLength();
            default -> throw new ZamiaException("attribute " + a + " is not supported", l);
        };
        return new IGStaticValue(IGTypeStatic.INTEGER, l, v);
    }

    /** A call of a built-in (no code) with parameters l and r. */
    private static IGOperation invoke(String id, IGType type, SourceLocation l, IGOperation... args) throws ZamiaException {
        IGContainer c = new IGContainer();
        IGMapping[] m = new IGMapping[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i].getType() == null) {
                throw new ZamiaException("the type of an aggregate is not known", l);
            }
            IGObject p = new IGObject(IGObjectCat.CONSTANT, i == 0 ? "l" : "r", args[i].getType(), null, IGDirection.NONE, l);
            c.fItems.add(p);
            m[i] = new IGMapping(new IGOperationObject(p, l), args[i]);
        }
        return new IGOperationInvokeSubprogram(new IGSubProgram(id, c, type, l), m, args, l);
    }

    private IGOperation builtin(String n, List<IGOperation> a, SourceLocation l) throws ZamiaException {
        IGOperation x = a.get(0);
        IGType xt = x.getType();
        if (a.size() != (n.matches(".*edge|to_integer") ? 1 : 2) || xt == null || n.equals("resize") && xt.getCat() != TypeCat.ARRAY) {
            throw new ZamiaException("wrong arguments of " + n, l);
        } else if (n.endsWith("edge")) {
            return binary("and", attribute(x, "event", l), binary("=", x, (IGOperation) fStd.get(n.startsWith("r") ? "'1'" : "'0'")));
        } else if (n.equals("to_integer") || n.startsWith("shift")) {
            return invoke(n, n.equals("to_integer") ? IGTypeStatic.INTEGER : xt, l, a.toArray(new IGOperation[0]));
        }
        IGTypeStatic t = (n.equals("resize") ? (IGTypeStatic) xt : n.equals("to_signed") ? fSigned : fUnsigned).array(staticInt(a.get(1)) - 1, 0, false);
        IGOperation c = coerce(x, t);
        return c instanceof IGStaticValue && !n.equals("resize") ? c : invoke(n, t, l, x, a.get(1));
    }

    /** t(x): a conversion between integer types, or between arrays of the same element type. */
    private IGOperation convert(IGTypeStatic t, List<IGOperation> a, SourceLocation l) throws ZamiaException {
        IGOperation x = a.get(0);
        IGType xt = x.getType();
        if (a.size() != 1 || xt == null || xt.getCat() != t.getCat() || t.getCat() == TypeCat.ENUM) {
            throw new ZamiaException("conversion to " + t.getId() + " is not supported", l);
        } else if (t.getCat() == TypeCat.INTEGER) {
            return x;
        }
        IGTypeStatic r = new IGTypeStatic(TypeCat.ARRAY, t.getId(), xt.fLeft, xt.fRight, xt.fAscending, xt.fConstrained, t.fElementType, null);
        return x instanceof IGStaticValue ? coerce(x, r) : invoke(t.getId(), r, l, x);
    }

    private IGOperation unary(String op, IGOperation x) throws ZamiaException {
        if (x instanceof IGStaticValue v && x.getType().getCat() == TypeCat.INTEGER && !op.equals("not")) {
            return new IGStaticValue(IGTypeStatic.INTEGER, x.computeSourceLocation(), op.equals("-") ? -v.getNum() : Math.abs(v.getNum()));
        }
        return invoke("\"" + op + "\"", x.getType(), x.computeSourceLocation(), x);
    }

    /**
     * Result types as in numeric_std: relations give boolean, logical operators the left type,
     * + and - the longer operand, * and &amp; the sum of the lengths. Integer constants are folded.
     */
    private IGOperation binary(String op, IGOperation a, IGOperation b) throws ZamiaException {
        SourceLocation l = a.computeSourceLocation();
        if (a instanceof IGStaticValue || a instanceof Aggregate) {
            a = coerce(a, b.getType());
        } else {
            b = coerce(b, a.getType());
        }
        IGType ta = a.getType(), tb = b.getType();
        boolean ints = ta != null && tb != null && ta.getCat() == TypeCat.INTEGER && tb.getCat() == TypeCat.INTEGER;
        if (ints && a instanceof IGStaticValue va && b instanceof IGStaticValue vb) {
            long x = va.getNum(), y = vb.getNum();
            if (y == 0 && op.matches("/|mod|rem")) {
                throw new ZamiaException("division by zero", l);
            }
            Long v = switch (op) {
                case "+" -> x + y;
                case "-" -> x - y;
                case "*" -> x * y;
                case "/" -> x / y;
                case "mod" -> Math.floorMod(x, y);
                case "rem" -> x % y;
                case "**" -> (long) Math.pow(x, y);
                default -> null;
            };
            if (v != null) {
                return new IGStaticValue(IGTypeStatic.INTEGER, l, v);
            }
        }
        IGType t = LEVELS[1].contains(" " + op + " ") ? IGTypeStatic.BOOLEAN : ta;
        if (!LEVELS[0].contains(" " + op + " ") && t != IGTypeStatic.BOOLEAN && !ints && ta != null && tb != null) {
            int la = Math.max(ta.getLength(), 1), lb = Math.max(tb.getLength(), 1);
            int len = op.matches("&|\\*") ? la + lb : op.matches("\\+|-") ? Math.max(la, lb) : la;
            t = ((IGTypeStatic) (ta.getCat() == TypeCat.ARRAY ? ta : tb.getCat() == TypeCat.ARRAY ? tb : fSlv)).array(len - 1, 0, false);
        }
        return invoke("\"" + op + "\"", t, l, a, b);
    }

    /**
     * Gives op the type t where VHDL takes it from the context: an aggregate, a bit string, or an
     * integer constant used as a bit array (numeric_std: of the same length).
     */
    private IGOperation coerce(IGOperation op, IGType t) throws ZamiaException {
        SourceLocation l = op.computeSourceLocation();
        int n = t == null ? -1 : t.getLength();
        if (op instanceof Aggregate a) {
            if (n < a.fElements.size() || a.fOthers == null && n > a.fElements.size()) {
                throw new ZamiaException("the aggregate does not fit " + (t == null ? "an unknown type" : t.toHRString()), l);
            }
            IGOperation[] e = new IGOperation[n];
            String bits = "";
            for (int i = 0; i < n; i++) {
                e[i] = coerce(i < a.fElements.size() ? a.fElements.get(i) : a.fOthers, t.fElementType);
                bits += e[i] instanceof IGStaticValue v && e[i].getType().isBit() ? v.getEnumLiteral().charAt(1) : "?";
            }
            return bits.contains("?") ? new IGOperationArrayAggregate(t, l, e) : new IGStaticValue(t, l, bits);
        }
        if (!(op instanceof IGStaticValue v) || n < 0 || !t.fElementType.isBit() || v.fBits == null && v.getType().getCat() != TypeCat.INTEGER) {
            return op;
        }
        String bits = v.fBits != null ? v.fBits : "0".repeat(n) + Long.toBinaryString(v.getNum());
        bits = v.fBits != null ? bits : bits.substring(bits.length() - n);
        return new IGStaticValue(bits.length() == n ? t : ((IGTypeStatic) t).array(bits.length() - 1, 0, false), l, bits);
    }
}
