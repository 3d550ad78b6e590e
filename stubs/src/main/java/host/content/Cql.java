// Stand-in host's CQL evaluator, written from the CQL strings the plugin builds and the fields a user may type.
package host.content;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Cql {

    /** What the evaluator reads of a piece of content. */
    public interface Document {
        String type();

        long id();

        String spaceKey();

        String title();

        List<String> labels();

        String creator();

        Date created();

        Date lastModified();

        /** The value at a dotted path inside the JSON of a content property, as text, or null when missing. */
        String contentProperty(String key, String path);
    }

    private static final Pattern PROPERTY_FIELD = Pattern.compile("(?i)content\\.property\\[([^\\]]+)\\]\\.(.+)");
    private static final String OPERATOR_CHARS = "=!~<>";
    private static final String SPECIAL_CHARS = "(),\"'" + OPERATOR_CHARS;

    private final Predicate<Document> filter;
    private final Comparator<Document> order;

    private Cql(Predicate<Document> filter, Comparator<Document> order) {
        this.filter = filter;
        this.order = order;
    }

    /** Parses a CQL string; throws IllegalArgumentException with a readable message for anything it does not understand. */
    public static Cql parse(String cql) {
        if (cql == null || cql.isBlank()) {
            throw new IllegalArgumentException("Invalid CQL: empty query");
        }
        return new Parser(tokenize(cql)).parseQuery();
    }

    /** True when the document matches the query (the part before ORDER BY). */
    public boolean matches(Document doc) {
        return filter.test(doc);
    }

    /** Comparator for the ORDER BY part; null when there is none. */
    public Comparator<Document> order() {
        return order;
    }

    // ---- tokens ----

    private enum Kind { WORD, STRING, OPERATOR, LPAREN, RPAREN, COMMA, END }

    private record Token(Kind kind, String text, int pos) {
        boolean isKeyword(String keyword) {
            return kind == Kind.WORD && text.equalsIgnoreCase(keyword);
        }
    }

    private static List<Token> tokenize(String s) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                tokens.add(new Token(Kind.LPAREN, "(", i++));
            } else if (c == ')') {
                tokens.add(new Token(Kind.RPAREN, ")", i++));
            } else if (c == ',') {
                tokens.add(new Token(Kind.COMMA, ",", i++));
            } else if (c == '"' || c == '\'') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Invalid CQL: unterminated quote at position " + i);
                }
                tokens.add(new Token(Kind.STRING, s.substring(i + 1, end), i));
                i = end + 1;
            } else if (OPERATOR_CHARS.indexOf(c) >= 0) {
                int start = i;
                while (i < s.length() && OPERATOR_CHARS.indexOf(s.charAt(i)) >= 0) {
                    i++;
                }
                String op = s.substring(start, i);
                if (!List.of("=", "!=", "~", "!~", "<", "<=", ">", ">=").contains(op)) {
                    throw new IllegalArgumentException("Invalid CQL: unknown operator '" + op + "' at position " + start);
                }
                tokens.add(new Token(Kind.OPERATOR, op, start));
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && SPECIAL_CHARS.indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, s.substring(start, i), start));
            }
        }
        tokens.add(new Token(Kind.END, "end of query", s.length()));
        return tokens;
    }

    // ---- parser ----

    private static final class Parser {
        private final List<Token> tokens;
        private int next;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Cql parseQuery() {
            Predicate<Document> filter = parseOr();
            Comparator<Document> order = null;
            if (peek().isKeyword("order")) {
                next++;
                expectKeyword("by");
                order = parseOrder();
            }
            if (peek().kind() != Kind.END) {
                throw error("Unexpected '" + peek().text() + "'");
            }
            return new Cql(filter, order);
        }

        private Predicate<Document> parseOr() {
            Predicate<Document> left = parseAnd();
            while (peek().isKeyword("or")) {
                next++;
                left = left.or(parseAnd());
            }
            return left;
        }

        private Predicate<Document> parseAnd() {
            Predicate<Document> left = parseNot();
            while (peek().isKeyword("and")) {
                next++;
                left = left.and(parseNot());
            }
            return left;
        }

        private Predicate<Document> parseNot() {
            if (peek().isKeyword("not")) {
                next++;
                return parseNot().negate();
            }
            if (peek().kind() == Kind.LPAREN) {
                next++;
                Predicate<Document> inner = parseOr();
                if (peek().kind() != Kind.RPAREN) {
                    throw error("Expected ')' but found '" + peek().text() + "'");
                }
                next++;
                return inner;
            }
            return parseClause();
        }

        private Predicate<Document> parseClause() {
            Token fieldToken = take();
            if (fieldToken.kind() != Kind.WORD || isReserved(fieldToken)) {
                throw error("Expected a field but found '" + fieldToken.text() + "'", fieldToken);
            }
            String field = fieldToken.text().toLowerCase(Locale.ROOT);
            Token opToken = take();
            String op;
            if (opToken.kind() == Kind.OPERATOR || opToken.isKeyword("in")) {
                op = opToken.text().toLowerCase(Locale.ROOT);
            } else if (opToken.isKeyword("not") && peek().isKeyword("in")) {
                next++;
                op = "not in";
            } else {
                throw error("Expected an operator after '" + fieldToken.text() + "'", opToken);
            }
            List<String> values = op.endsWith("in") ? parseValueList() : List.of(parseValue());

            Matcher property = PROPERTY_FIELD.matcher(fieldToken.text());
            if (property.matches()) {
                return propertyClause(property.group(1), property.group(2), op, values.get(0), opToken);
            }
            switch (field) {
                case "type":
                    // Type and creator take only =, != and IN here. Confluence also accepts NOT IN
                    // for these fields, which this stub rejects as an unsupported operator.
                    return textClause(op, values, "=,!=,in", Document::type, opToken);
                case "space":
                case "space.key":
                    return textClause(op, values, "=,!=,in,not in", Document::spaceKey, opToken);
                case "creator":
                    return textClause(op, values, "=,!=,in", Document::creator, opToken);
                case "id":
                    return idClause(op, values, opToken);
                case "title":
                    return titleClause(op, values.get(0), opToken);
                case "label":
                    return labelClause(op, values, opToken);
                case "created":
                    return dateClause(op, values.get(0), Document::created, opToken);
                case "lastmodified":
                    return dateClause(op, values.get(0), Document::lastModified, opToken);
                default:
                    throw error("Unknown field '" + fieldToken.text() + "'", fieldToken);
            }
        }

        /**
         * Only a quoted string or a bare word is taken as a value. Function calls such as
         * currentUser() or now("-1w"), which Confluence CQL accepts as values, are not parsed: the
         * '(' after the name is left over and rejected as unexpected.
         */
        private String parseValue() {
            Token t = take();
            if (t.kind() == Kind.STRING || (t.kind() == Kind.WORD && !isReserved(t))) {
                return t.text();
            }
            throw error("Expected a value but found '" + t.text() + "'", t);
        }

        private List<String> parseValueList() {
            Token open = take();
            if (open.kind() != Kind.LPAREN) {
                throw error("Expected '(' after IN", open);
            }
            List<String> values = new ArrayList<>();
            values.add(parseValue());
            while (peek().kind() == Kind.COMMA) {
                next++;
                values.add(parseValue());
            }
            Token close = take();
            if (close.kind() != Kind.RPAREN) {
                throw error("Expected ')' to close the IN list", close);
            }
            return values;
        }

        private Comparator<Document> parseOrder() {
            Comparator<Document> order = null;
            while (true) {
                Token t = take();
                if (t.kind() != Kind.WORD) {
                    throw error("Expected a field to order by but found '" + t.text() + "'", t);
                }
                Comparator<Document> one = switch (t.text().toLowerCase(Locale.ROOT)) {
                    case "id" -> Comparator.comparingLong(Document::id);
                    case "title" -> Comparator.comparing(Document::title, Comparator.nullsFirst(Comparator.naturalOrder()));
                    case "created" -> Comparator.comparing(Document::created, Comparator.nullsFirst(Comparator.naturalOrder()));
                    case "lastmodified" -> Comparator.comparing(Document::lastModified, Comparator.nullsFirst(Comparator.naturalOrder()));
                    default -> throw error("Cannot order by '" + t.text() + "'", t);
                };
                if (peek().isKeyword("desc")) {
                    next++;
                    one = one.reversed();
                } else if (peek().isKeyword("asc")) {
                    next++;
                }
                order = order == null ? one : order.thenComparing(one);
                if (peek().kind() != Kind.COMMA) {
                    return order;
                }
                next++;
            }
        }

        // ---- clauses ----

        private Predicate<Document> textClause(String op, List<String> values, String allowed,
                                               Function<Document, String> getter, Token opToken) {
            checkOperator(op, allowed, opToken);
            Predicate<Document> in = doc -> {
                String actual = getter.apply(doc);
                return actual != null && values.stream().anyMatch(actual::equalsIgnoreCase);
            };
            return op.startsWith("!") || op.startsWith("not") ? in.negate() : in;
        }

        private Predicate<Document> idClause(String op, List<String> values, Token opToken) {
            checkOperator(op, "=,!=,in,not in", opToken);
            List<Long> ids = new ArrayList<>();
            for (String value : values) {
                try {
                    ids.add(Long.parseLong(value.trim()));
                } catch (NumberFormatException e) {
                    throw error("Not a content id: '" + value + "'", opToken);
                }
            }
            Predicate<Document> in = doc -> ids.contains(doc.id());
            return op.startsWith("!") || op.startsWith("not") ? in.negate() : in;
        }

        private Predicate<Document> titleClause(String op, String value, Token opToken) {
            checkOperator(op, "=,!=,~,!~", opToken);
            String needle = value.toLowerCase(Locale.ROOT);
            Predicate<Document> test = op.endsWith("~")
                    ? doc -> doc.title() != null && doc.title().toLowerCase(Locale.ROOT).contains(needle)
                    : doc -> value.equals(doc.title());
            return op.startsWith("!") ? test.negate() : test;
        }

        private Predicate<Document> labelClause(String op, List<String> values, Token opToken) {
            checkOperator(op, "=,!=,in,not in", opToken);
            Predicate<Document> has = doc -> doc.labels() != null
                    && doc.labels().stream().anyMatch(label -> values.stream().anyMatch(label::equalsIgnoreCase));
            return op.startsWith("!") || op.startsWith("not") ? has.negate() : has;
        }

        private Predicate<Document> dateClause(String op, String value, Function<Document, Date> getter, Token opToken) {
            // Dates must be absolute, written as yyyy-MM-dd or yyyy-MM-dd HH:mm, with / allowed in
            // place of -. The stored date is cut to the precision of the written value before
            // comparing, in the JVM's default zone. Confluence also takes != and relative date
            // functions for these fields, and this stub rejects both.
            checkOperator(op, "<,<=,>,>=,=", opToken);
            String text = value.trim().replace('/', '-');
            LocalDateTime limit;
            ChronoUnit precision;
            try {
                if (text.length() > 10) {
                    limit = LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
                    precision = ChronoUnit.MINUTES;
                } else {
                    limit = LocalDate.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay();
                    precision = ChronoUnit.DAYS;
                }
            } catch (DateTimeParseException e) {
                throw error("Not a date: '" + value + "' (use yyyy-MM-dd or yyyy-MM-dd HH:mm)", opToken);
            }
            return doc -> {
                Date date = getter.apply(doc);
                if (date == null) {
                    return false;
                }
                LocalDateTime actual = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).truncatedTo(precision);
                return compares(op, actual.compareTo(limit));
            };
        }

        private Predicate<Document> propertyClause(String key, String path, String op, String value, Token opToken) {
            // Any key and dotted path is searched live in the stored JSON. Both sides are compared
            // as numbers when both parse as one, otherwise as text. Confluence searches only
            // properties declared in an index schema, and it supports more operators on them than
            // this stub.
            checkOperator(op, "=,!=,<,<=,>,>=", opToken);
            return doc -> {
                String actual = doc.contentProperty(key, path);
                if (actual == null) {
                    return op.equals("!=");
                }
                BigDecimal a = toNumber(actual);
                BigDecimal b = toNumber(value);
                int cmp = a != null && b != null ? a.compareTo(b) : actual.compareTo(value);
                return op.equals("!=") ? cmp != 0 : compares(op, cmp);
            };
        }

        // ---- helpers ----

        private static boolean compares(String op, int cmp) {
            return switch (op) {
                case "<" -> cmp < 0;
                case "<=" -> cmp <= 0;
                case ">" -> cmp > 0;
                case ">=" -> cmp >= 0;
                default -> cmp == 0;
            };
        }

        private static BigDecimal toNumber(String text) {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private void checkOperator(String op, String allowed, Token opToken) {
            if (!List.of(allowed.split(",")).contains(op)) {
                throw error("Operator '" + op.toUpperCase(Locale.ROOT) + "' is not supported for this field", opToken);
            }
        }

        private static boolean isReserved(Token t) {
            return List.of("and", "or", "not", "in", "order", "by").contains(t.text().toLowerCase(Locale.ROOT));
        }

        private void expectKeyword(String keyword) {
            Token t = take();
            if (!t.isKeyword(keyword)) {
                throw error("Expected '" + keyword.toUpperCase(Locale.ROOT) + "'", t);
            }
        }

        private Token peek() {
            return tokens.get(next);
        }

        private Token take() {
            Token t = tokens.get(next);
            if (t.kind() != Kind.END) {
                next++;
            }
            return t;
        }

        private IllegalArgumentException error(String message) {
            return error(message, peek());
        }

        private IllegalArgumentException error(String message, Token at) {
            return new IllegalArgumentException("Invalid CQL: " + message + " at position " + at.pos());
        }
    }
}
