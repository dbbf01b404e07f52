/*
 * Parses one SQL statement into a SqlCommand. The Parser reads tokens lazily: next() puts one
 * token into kind, text and start, and accept, expect and isWord test that token and move past it.
 * command() picks the branch by the first keyword. select() reads a query, and or, and and
 * condition build the WHERE tree, with AND binding tighter than OR. value() and name() read
 * operands. Each @parameter met anywhere goes into one shared list, which is handed to the command
 * at the end. Syntax errors are SQLExceptions with SQLState 42000 and a one-based position.
 */
package TalraVik;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One parsed statement: SELECT, INSERT (VALUES or SELECT), UPDATE, DELETE or EXEC of a procedure
 * with named parameters.
 */
public class SqlCommand {
	/**
	 * ScriptSupport compares kind to these constants with equals.
	 */
	public static final String SELECT = "SELECT", INSERT = "INSERT", UPDATE = "UPDATE", DELETE = "DELETE", EXEC = "EXEC";

	public String kind;
	/**
	 * The table, or for EXEC the procedure.
	 */
	public String table;
	/**
	 * The SELECT, or the select that gives the rows of an INSERT ... SELECT.
	 */
	public SelectStatement select;
	/**
	 * The columns an INSERT or UPDATE sets, or the parameters an EXEC names, with their values.
	 */
	public List<String> columns = new ArrayList<String>();
	public List<ColumnRef> values = new ArrayList<ColumnRef>();
	/**
	 * The WHERE of an UPDATE or DELETE.
	 */
	public Criteria where;
	/**
	 * Every @parameter the statement names.
	 */
	public List<ColumnRef> params = new ArrayList<ColumnRef>();

	/**
	 * An INSERT ... SELECT also sets select, but only a SELECT returns it here. For the other
	 * kinds ScriptSupport builds its query from table and where.
	 */
	public SelectStatement getSelect() {
		return SELECT.equals(kind) ? select : null;
	}

	public static SqlCommand parse(String sql) throws SQLException {
		return new Parser(sql).command();
	}

	/**
	 * A bare reserved word is never a name or an alias, so a column called Order must be quoted,
	 * as [Order].
	 */
	private static final java.util.Set<String> RESERVED = new java.util.HashSet<String>(java.util.Arrays.asList("SELECT", "FROM",
			"WHERE", "AND", "OR", "ORDER", "BY", "LIMIT", "OFFSET", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "EXEC",
			"EXECUTE", "AS", "IN", "IS", "NOT", "NULL", "LIKE", "ASC", "DESC"));

	private static class Parser {
		private final String sql;
		private int pos;
		/**
		 * Filled by value() across the whole parse, so a command() call collects parameters from
		 * every clause.
		 */
		private final List<ColumnRef> params = new ArrayList<ColumnRef>();
		// The current token: its kind (w word, q quoted name, s string, n number, p parameter,
		// o operator or punctuation, e end), text and start.
		private char kind;
		private String text;
		private int start;

		Parser(String sql) throws SQLException {
			this.sql = sql == null ? "" : sql;
			// Primes the first token, because every method reads the current token before it moves
			// on.
			next();
		}

		SqlCommand command() throws SQLException {
			SqlCommand cmd = new SqlCommand();
			if (isWord("SELECT")) {
				cmd.kind = SELECT;
				cmd.select = select();
				cmd.table = cmd.select.from;
			} else if (accept("INSERT")) {
				cmd.kind = INSERT;
				expect("INTO");
				cmd.table = name();
				expect("(");
				do {
					cmd.columns.add(name());
				} while (accept(","));
				expect(")");
				if (isWord("SELECT")) {
					cmd.select = select();
				} else {
					expect("VALUES");
					expect("(");
					do {
						cmd.values.add(value());
					} while (accept(","));
					expect(")");
					// Only the VALUES form is counted. With "(a, b) VALUES (1)" the parse fails
					// here.
					if (cmd.values.size() != cmd.columns.size())
						throw error("as many values as columns");
				}
			} else if (accept("UPDATE")) {
				cmd.kind = UPDATE;
				cmd.table = name();
				expect("SET");
				do {
					cmd.columns.add(name());
					expect("=");
					cmd.values.add(value());
				} while (accept(","));
				if (accept("WHERE"))
					cmd.where = or();
			} else if (accept("DELETE")) {
				cmd.kind = DELETE;
				expect("FROM");
				cmd.table = name();
				if (accept("WHERE"))
					cmd.where = or();
			} else if (accept("EXEC") || accept("EXECUTE")) {
				cmd.kind = EXEC;
				cmd.table = name();
				// Each @name = value pair adds the name without its '@', so "EXEC P @Id = 5" sets
				// column Id to the number 5. With no comma the loop stops, and an EXEC with no
				// pairs has no parameters.
				while (kind == 'p') {
					cmd.columns.add(text.substring(1));
					next();
					expect("=");
					cmd.values.add(value());
					if (!accept(","))
						break;
				}
			} else {
				throw error("SELECT, INSERT, UPDATE, DELETE or EXEC");
			}
			// An optional trailing semicolon is accepted. After it any leftover token fails, so
			// "SELECT * FROM a b" stops at 'b'.
			accept(";");
			cmd.params = params;
			if (kind != 'e')
				throw error("the end of the statement");
			return cmd;
		}

		SelectStatement select() throws SQLException {
			SelectStatement s = new SelectStatement();
			// This is the start of the SELECT token. Together with start at the end, it cuts the
			// statement's own text without any trailing ';'.
			int from = start;
			expect("SELECT");
			if (!accept("*")) {
				do {
					ColumnRef c = value();
					// An alias comes after AS, or as a bare non-reserved word, or as a quoted
					// name. Otherwise the item's own value is used: in "SELECT Name FROM t" the
					// alias is Name, because FROM is reserved.
					String alias = accept("AS") || kind == 'w' && !RESERVED.contains(text.toUpperCase()) || kind == 'q' ? name() : c.value;
					// Columns become ColumnMapping(alias, source). Literals and parameters become
					// FixedMapping, which getSelectColumns leaves out.
					s.columns.add(c.type == ValueType.Column ? new ColumnMapping(alias, c.value) : new FixedMapping(alias, c.value));
				} while (accept(","));
			}
			expect("FROM");
			s.from = name();
			if (accept("WHERE"))
				s.where = or();
			if (accept("ORDER")) {
				expect("BY");
				do {
					String column = name();
					s.ordering.orderBy.add(new OrderByItem(column, accept("DESC") ? SortOrder.Desc : SortOrder.Asc));
					// DESC is tested first, and this call then consumes an explicit ASC.
					accept("ASC");
				} while (accept(","));
			}
			if (accept("LIMIT")) {
				// limit and offset stay -1 when they are not given.
				s.limit = number();
				if (accept("OFFSET"))
					s.offset = number();
			}
			s.text = sql.substring(from, start).trim();
			return s;
		}

		/**
		 * A chain such as "a=1 OR b=2 AND c=3" becomes Or(a=1, And(b=2, c=3)). Repeated operators
		 * fold to the left.
		 */
		Criteria or() throws SQLException {
			Criteria c = and();
			while (accept("OR"))
				c = new CompoundCriteria(c, CompoundCriteria.Operator.Or, and());
			return c;
		}

		Criteria and() throws SQLException {
			Criteria c = condition();
			while (accept("AND"))
				c = new CompoundCriteria(c, CompoundCriteria.Operator.And, condition());
			return c;
		}

		Criteria condition() throws SQLException {
			if (accept("(")) {
				Criteria c = or();
				expect(")");
				return c;
			}
			ColumnRef left = value();
			if (accept("IS")) {
				String op = accept("NOT") ? "IS NOT" : "IS";
				expect("NULL");
				// The right side is a Null ref, and the operator is "IS" or "IS NOT".
				return new ComparisonCriteria(left, op, new ColumnRef(null, ValueType.Null));
			}
			if (accept("IN")) {
				ListValue list = new ListValue();
				expect("(");
				do {
					list.add(value());
				} while (accept(","));
				expect(")");
				return new ComparisonCriteria(left, "IN", list);
			}
			String op = text.toUpperCase();
			// This is a substring test on the operator list, so a lone "!" has to be excluded by
			// name. LIKE arrives as a word and is kept uppercase as "LIKE".
			if (!(kind == 'o' && "= <> != < <= > >=".contains(op) && !op.equals("!")) && !isWord("LIKE"))
				throw error("a comparison operator");
			next();
			return new ComparisonCriteria(left, op, value());
		}

		/**
		 * A column name, string, number, TRUE, FALSE, NULL or @parameter.
		 */
		ColumnRef value() throws SQLException {
			ColumnRef v;
			if (kind == 's') {
				// The text is the string with its quotes removed and doubled quotes undone.
				v = new ColumnRef(text, ValueType.Str);
			} else if (kind == 'n') {
				v = new ColumnRef(text, ValueType.Num);
			} else if (kind == 'p') {
				v = new ColumnRef(text, ValueType.Param);
				// The reference keeps its '@', as in "@Id".
				params.add(v);
			} else if (isWord("NULL")) {
				v = new ColumnRef(null, ValueType.Null);
			} else if (isWord("TRUE") || isWord("FALSE")) {
				// TRUE and FALSE become the strings "true" and "false".
				v = new ColumnRef(text.toLowerCase(), ValueType.Str);
			} else {
				// name() has already moved past its tokens, so this branch skips the next() below.
				return new ColumnRef(name(), ValueType.Column);
			}
			next();
			return v;
		}

		/**
		 * A name, plain or quoted ([x], "x", `x`), a keyword only quoted; of a qualified name the
		 * last part.
		 */
		String name() throws SQLException {
			String name;
			do {
				// A quoted token is always a name, even [SELECT]; only a bare reserved word is
				// rejected.
				if (kind != 'w' && kind != 'q' || kind == 'w' && RESERVED.contains(text.toUpperCase()))
					throw error("a name");
				name = text;
				next();
			} while (accept("."));
			return name;
		}

		int number() throws SQLException {
			if (kind != 'n')
				throw error("a number");
			int n = Integer.parseInt(text);
			next();
			return n;
		}

		boolean isWord(String word) {
			return kind == 'w' && text.equalsIgnoreCase(word);
		}

		boolean accept(String token) throws SQLException {
			// A word matches without regard to case, and an operator must match exactly. A quoted
			// token never matches, which is why [WHERE] stays a name.
			if (isWord(token) || kind == 'o' && text.equals(token)) {
				next();
				return true;
			}
			return false;
		}

		void expect(String token) throws SQLException {
			if (!accept(token))
				throw error(token);
		}

		SQLException error(String expected) {
			// The message shows at most 20 characters from the token's start, or the end of the
			// statement.
			String near = kind == 'e' ? "the end of the statement" : "'" + sql.substring(start, Math.min(sql.length(), start + 20)) + "'";
			return new SQLException("Syntax error in the statement at " + near + " (position " + (start + 1) + "): expected "
					+ expected + ".", "42000", 400);
		}

		void next() throws SQLException {
			while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos)))
				pos++;
			start = pos;
			if (pos >= sql.length()) {
				kind = 'e';
				text = "";
				return;
			}
			char c = sql.charAt(pos);
			// Words start with a letter, '_' or '@' and continue with letters, digits, '_' and
			// '#'. '@' makes a parameter, and a bare "@" fails.
			if (Character.isLetter(c) || c == '_' || c == '@') {
				kind = c == '@' ? 'p' : 'w';
				pos++;
				while (pos < sql.length() && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_' || sql.charAt(pos) == '#'))
					pos++;
				text = sql.substring(start, pos);
				if (kind == 'p' && text.length() == 1)
					throw error("a parameter name");
			} else if (Character.isDigit(c) || c == '-' && pos + 1 < sql.length() && Character.isDigit(sql.charAt(pos + 1))) {
				kind = 'n';
				pos++;
				while (pos < sql.length() && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
					pos++;
				text = sql.substring(start, pos);
			} else if (c == '\'' || c == '"' || c == '[' || c == '`') {
				// Single quotes make a string. Double quotes, backticks and brackets make a quoted
				// name, and '[' closes with ']'.
				kind = c == '\'' ? 's' : 'q';
				char close = c == '[' ? ']' : c;
				StringBuilder sb = new StringBuilder();
				pos++;
				while (true) {
					if (pos >= sql.length())
						throw new SQLException("Syntax error in the statement: " + close + " missing after position " + (start + 1) + ".", "42000", 400);
					char ch = sql.charAt(pos++);
					if (ch == close) {
						// A doubled quote stands for itself.
						if (pos < sql.length() && sql.charAt(pos) == close && close != ']') {
							pos++;
						} else {
							break;
						}
					}
					sb.append(ch);
				}
				text = sb.toString();
			} else {
				kind = 'o';
				String two = sql.substring(pos, Math.min(sql.length(), pos + 2));
				// Only <=, >=, <> and != are read as two characters. Any other character, such as
				// '(' or ',', is a one-character operator token.
				text = two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") ? two : String.valueOf(c);
				pos += text.length();
			}
		}
	}
}
