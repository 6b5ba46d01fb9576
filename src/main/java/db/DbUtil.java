/*
 * Static JDBC helpers that run parameterised queries and updates, read a single value from the
 * first row and column, and build SQL text in StringBuffers. Query paths go through
 * prepareStatement or prepareForUpdate, which prepare the SQL and then bind each argument through
 * bindParameters and setParameter; setParameter reads the statement's parameter metadata to
 * convert and type each value. The Connection-taking readers close their result set and statement
 * before returning. executeQuery and executeQueryForUpdate instead return an AutoClosingResultSet
 * that the caller must close. The builders either embed values as literals, with quotes passed
 * through escapeQuotes, or emit ? placeholders that the caller must bind later in the same order.
 */
package db;

import com.melsanex.common.Util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DbUtil
{
  /**
   * Keyword constants used by appendWhereOrNull and appendOrderBy, both to emit clauses and to
   * search the buffer for a clause already written.
   */
  private static final String WHERE_KEYWORD = "WHERE";
  private static final String AND_KEYWORD = "AND";
  private static final String ORDER_BY_KEYWORD = "ORDER BY";
  private static final String ASC_KEYWORD = "ASC";
  private static final String DESC_KEYWORD = "DESC";

  /**
   * Returns the driver's update count. The statement is closed in finally whether the update
   * succeeds or throws.
   */
  public static int executeUpdate(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      ps = prepareStatement(conn, query, params);
      return ps.executeUpdate();
    }
    finally { closeQuietly(ps); }
  }

  /** Returns the 1-based index of the column with the given label or name, or -1 if there is none */
  public static int findColumnIndex(ResultSetMetaData rsmd, String columnName) throws SQLException
  {
    // Label is tested before name for each column, so the first column matching either wins. For
    // example, with SELECT ID AS KEY, ID, searching "ID" finds column 1 by name. The comparison is
    // case-sensitive.
    for(int i=1; i<=rsmd.getColumnCount(); i++)
    {
      if (columnName.equals(rsmd.getColumnLabel(i))) return i;
      if (columnName.equals(rsmd.getColumnName(i))) return i;
    }
    return -1;
  }

  /** This will close the PreparedStatement object when the query is closed */
  public static ResultSet executeQuery(Connection conn, String query, Object... params) throws SQLException
  {
    ResultSet rs = null;
    PreparedStatement ps = null;
    CallableStatement cs = null;
    // If binding fails inside prepareStatement, bindParameters has already closed the statement,
    // so nothing leaks before the try.
    ps = prepareStatement(conn, query, Util.flattenArgs(params));
    try
    {
      rs = ps.executeQuery();
    }
    catch(SQLException e)
    {
      // Only a failed execution closes the statement here; on success its lifetime passes to the
      // returned wrapper.
      closeQuietly(ps);
      throw e;
    }
    return new AutoClosingResultSet(rs);
  }


  /** This will close the PreparedStatement object when the query is closed */
  public static ResultSet executeQueryForUpdate(Connection conn, String query, Object... params) throws SQLException
  {
    ResultSet rs = null;
    PreparedStatement ps = null;
    CallableStatement cs = null;
    // The statement is forward-only and updatable, so the caller can change rows through the
    // returned result set while the FOR UPDATE locks are held.
    ps = prepareForUpdate(conn, query, Util.flattenArgs(params));
    try
    {
      rs = ps.executeQuery();
    }
    catch(SQLException e)
    {
      closeQuietly(ps);
      throw e;
    }
    return new AutoClosingResultSet(rs);
  }

  public static Boolean queryBoolean(Connection conn, String query, Object... params) throws SQLException
  {
    // Returns null when there is no row or the value is SQL NULL, because queryString yields null
    // in both cases and Util.toBoolean is given null as its default.
    String str = queryString(conn, query, params);
    return Util.toBoolean(str, null);
  }

  public static int queryInt(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      // No row gives 0, and so does a SQL NULL, because getInt maps NULL to 0; use queryInteger to
      // tell these apart.
      if (!rs.next()) return 0;
      return rs.getInt(1);
    }
    finally { closeQuietly(rs, ps); }
  }

  public static Timestamp queryTimestamp(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      return rs.getTimestamp(1);
    }
    finally { closeQuietly(rs, ps); }
  }

  public static Date queryDate(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      return rs.getDate(1);
    }
    finally { closeQuietly(rs, ps); }
  }

  public static Integer queryInteger(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      int ret = rs.getInt(1);
      // wasNull must be checked after getInt, because getInt alone cannot tell a stored 0 from
      // NULL.
      if (rs.wasNull()) return null;
      return ret;
    }
    finally { closeQuietly(rs, ps); }
  }

  /**
   * The caller owns the statement and may run it again with new parameters; only the result set is
   * closed here. If binding fails, bindParameters closes the caller's statement before rethrowing.
   */
  public static Integer queryInteger(PreparedStatement ps, Object... params) throws SQLException
  {
    ResultSet rs = null;
    bindParameters(ps, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      int ret = rs.getInt(1);
      if (rs.wasNull()) return null;
      return ret;
    }
    finally { closeQuietly(rs); }
  }

  public static Long queryLong(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      long ret = rs.getLong(1);
      if (rs.wasNull()) return null;
      return ret;
    }
    finally { closeQuietly(rs, ps); }
  }

  public static Double queryDouble(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      double ret = rs.getDouble(1);
      if (rs.wasNull()) return null;
      return ret;
    }
    finally { closeQuietly(rs, ps); }
  }

  public static String queryString(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      if (!rs.next()) return null;
      String ret = rs.getString(1);
      if (rs.wasNull()) return null;
      return ret;
    }
    finally { closeQuietly(rs, ps); }
  }

  /**
   * The sequence name is concatenated into the SQL text, not bound. Because the value comes
   * through queryInt, a query that returns no row yields 0.
   */
  public static int nextSequenceValue(Connection conn, String sequenceName) throws SQLException
  {
    String query = "SELECT " + sequenceName + ".NEXTVAL FROM DUAL";
    return queryInt(conn, query);
  }

  public static boolean exists(Connection conn, String query, Object... params) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = prepareStatement(conn, query, params);
    try
    {
      rs = ps.executeQuery();
      // Only whether a first row exists matters; its columns are never read.
      if (rs.next()) return true;
      else return false;
    }
    finally { closeQuietly(rs, ps); }
  }

  /** This is reusable but the caller must close the prepared statement */
  public static boolean exists(PreparedStatement ps, Object... params) throws SQLException
  {
    // A null statement returns false without running anything.
    if (ps == null) return false;
    bindParameters(ps, params);
    ResultSet rs = null;
    try
    {
      rs = ps.executeQuery();
      if (rs.next()) return true;
      else return false;
    }
    finally { closeQuietly(rs); }
  }

  public static String toLikePattern(String str) { return toLikePattern(str, false); }
  public static String toLikePattern(String str, boolean appendStar)
  {
    // Null or empty input is returned unchanged. Otherwise asterisks are handed to Util.replace
    // with "%", and appendStar adds a trailing % only if one is not already there. For example,
    // "ab*c" with appendStar becomes "ab%c%".
    if (Util.isEmpty(str)) return str;
    str = Util.replace(str, "*", "%");
    if (appendStar && !str.endsWith("%")) str += "%";
    return str;
  }

  public static String escapeQuotes(String str)
  {
    if (Util.isEmpty(str)) return str;
    // The single quote and its doubled form are passed to Util.replace so the result can sit
    // between single quotes in the literals that buildCondition, appendSet and appendWhereOrNull
    // build.
    return Util.replace(str, "'", "''");
  }

  public static String buildInCondition(Object... objs) { return Util.isEmpty(objs) ? "" : buildInCondition(Util.toList(objs)); }
  public static String buildNotInCondition(Object... objs) { return Util.isEmpty(objs) ? "" : buildCondition(true, Util.toList(objs)); }
  public static String buildInCondition(Collection c) { return buildCondition(false, c); }

  private static String buildCondition(boolean notIn, Collection c)
  {
    if (Util.isEmpty(c)) return "";
    // The single-value form prefixes "!" to "=", so a NOT IN of the value 5 becomes "!= 5 ".
    String NOT = notIn ? "!" : "";

    if (c.size() == 1)
    {
      Object obj = c.iterator().next();
      // Numbers are written bare and everything else as a quoted, escaped string. For example,
      // "O'Brien" with notIn false gives "= 'O''Brien' ".
      if (obj instanceof Number) return NOT + "= " + obj + " ";
      else return NOT + "= '" + escapeQuotes(Util.toString(obj)) + "' ";
    }

    StringBuffer buf = new StringBuffer();
    // With several values, notIn produces " NOT  IN (" and otherwise " IN (".
    if (notIn) buf.append(" ").append("NOT").append(" ");
    buf.append(" IN ").append("(");
    int i = 0;
    for(Iterator it = c.iterator(); it.hasNext(); i++)
    {
      Object obj = it.next();
      if (i > 0) buf.append(",");
      // Elements are comma-separated, and null elements become NULL. For example, [1, "a", null]
      // gives " IN (1,'a',NULL) ".
      if (obj == null) buf.append("NULL");
      else if (obj instanceof Number) buf.append(obj);
      else buf.append("'").append(escapeQuotes(Util.toString(obj))).append("'");
    }
    buf.append(") ");
    return buf.toString();
  }

  public static String buildInListCondition(Object... objs) { return Util.isEmpty(objs) ? "" : buildInListCondition(Util.toList(objs)); }
  public static String buildInListCondition(List c)
  {
    if (Util.isEmpty(c)) return "";
    // Values are written with no quoting or escaping, so this suits numbers or text that is
    // already SQL. A single null element gives " = null ", because string concatenation turns null
    // into "null".
    if (c.size() == 1) return " = " + c.get(0) + " ";

    StringBuffer buf = new StringBuffer();
    buf.append(" IN ").append("(");
    for(int i=0; i<c.size(); i++)
    {
      if (i > 0) buf.append(",");
      Object obj = c.get(i);
      if (obj == null) buf.append("NULL");
      else buf.append(obj);
    }
    buf.append(") ");
    return buf.toString();
  }

  public static String buildPlaceholderCondition(List c)
  {
    if (Util.isEmpty(c)) return "";
    // Emits one ? per element, for example " IN (?,?,?) " for three elements. The caller must bind
    // the list's elements in the same order and at the matching parameter positions.
    if (c.size() == 1) return " = ?";

    StringBuffer buf = new StringBuffer();
    buf.append(" IN ").append("(");
    for(int i=0; i<c.size(); i++)
    {
      if (i > 0) buf.append(",");
      buf.append("?");
    }
    buf.append(") ");
    return buf.toString();
  }

  public static String andInCondition(String col, List c)
  {
    if (Util.isEmpty(c)) return "";
    // An empty or null list adds nothing, so the column is left unfiltered rather than matching
    // nothing.
    return " AND " + col + " " + buildInCondition(c) + " ";
  }

  public static String andInListCondition(String col, List c)
  {
    if (Util.isEmpty(c)) return "";
    return " AND " + col + " " + buildInListCondition(c) + " ";
  }

  public static void appendAndIn(StringBuffer buf, String col, List c)
  {
    if (Util.isEmpty(c)) return ;
    buf.append(" AND ").append(col).append(" ").append(buildInCondition(c)).append(" ");
  }

  public static void appendAndPlaceholders(StringBuffer buf, String col, List c)
  {
    if (Util.isEmpty(c)) return ;
    // Like appendAndIn, but leaves placeholders to be bound afterwards.
    buf.append(" AND ").append(col).append(" ").append(buildPlaceholderCondition(c)).append(" ");
  }

  /** Return null if the column value is null */
  public static Integer getInteger(ResultSet rs, String col) throws SQLException
  {
    // wasNull separates a stored 0 from NULL; the Double reader below follows the same pattern.
    int i = rs.getInt(col);
    if (rs.wasNull()) return null;
    else return i;
  }

  public static Double getDouble(ResultSet rs, String col) throws SQLException
  {
    double d = rs.getDouble(col);
    if (rs.wasNull()) return null;
    else return d;
  }

  /** Returns an empty string if the column cannot be read */
  public static String getString(ResultSet rs, String col)
  {
    return getStringOrDefault(rs, col, "");
  }

  /**
   * def is returned only when getString throws, for example when the column is not in the result
   * set. A column that is present but NULL gives null, not def.
   */
  public static String getStringOrDefault(ResultSet rs, String col, String def)
  {
    String val = def;
    try
    {
      val = rs.getString(col);
    }
    catch(SQLException e)
    {
      // catch the SQLException b/c it might not be a column in the resultset
    }
    return val;
  }

  public static PreparedStatement prepareStatement(Connection conn, String sql, Object... params) throws SQLException
  {
    // Arguments are flattened before binding, so bind positions follow the flattened order.
    params = Util.flattenArgs(params);
    PreparedStatement ps = null;

    // Preparing holds the connection's monitor, so it cannot overlap other code that synchronizes
    // on the same Connection object.
    synchronized(conn) { ps = conn.prepareStatement(sql); }

    bindParameters(ps, params);
    return ps;
  }

  public static PreparedStatement prepareForUpdate(Connection conn, String sql, Object... params) throws SQLException
  {
    // The check is case-insensitive. For example, "SELECT A FROM T" becomes "SELECT A FROM T FOR
    // UPDATE", while "select a from t for update" is left as it is.
    if (sql.toUpperCase().indexOf("FOR UPDATE") < 0) sql += " FOR UPDATE";
    PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    bindParameters(ps, params);
    return ps;
  }

  public static void bindParameters(PreparedStatement ps, Object... params) throws SQLException
  {
    try
    {
      // Bind the parameters
      if (params != null)
      {
        // JDBC parameters are 1-based, so the first argument goes to index 1.
        int i = 1;
        for(Object param : params)
          setParameter(ps, i++, param);
      }
    }
    catch(SQLException e)
    {
      // On a binding failure the statement is closed before rethrowing, and this applies even to
      // statements that callers passed in.
      closeQuietly(ps);
      throw e;
    }
  }

  public static Object convertParameter(String parameterClassName, Object value)
  {
    if (parameterClassName.equals("java.lang.Integer")) return Util.toInteger(value);
    if (parameterClassName.equals("java.lang.Double") || parameterClassName.equals("java.math.BigDecimal")) return Util.toDouble(value);
    if (parameterClassName.equals("java.lang.Boolean")) return Util.toBoolean(value);
    return value;
  }

  /** This is not very efficient; better to just call the ps.setXXX methods */
  public static void setParameter(PreparedStatement ps, int index, Object value) throws SQLException
  {
    // Parameter metadata is fetched on every call, which costs a metadata lookup for each bound
    // value.
    ParameterMetaData pmd = ps.getParameterMetaData();
    String parameterClassName = pmd.getParameterClassName(index);
    Object o = convertParameter(parameterClassName, value);

    if (o != null)
    {
      // Any java.util.Date, including java.sql.Date and Timestamp subclasses, is bound as a
      // Timestamp built from its millisecond time, so the time of day is kept.
      if (o instanceof java.util.Date)
      {
        java.util.Date date = (java.util.Date) o;
        ps.setTimestamp(index, new Timestamp(date.getTime()));
      }
      else
        ps.setObject(index, o);
    }
    else
      ps.setNull(index, pmd.getParameterType(index));
  }

  public static void commitQuietly(Connection conn)
  {
    try
    {
      // Failures are logged at severe level and swallowed, so callers cannot tell whether the
      // commit happened; the same applies to rollbackQuietly.
      if (conn != null) conn.commit();
    }
    catch(SQLException e) { Util.log.severe("DBUtil::commit() " + Util.stackTrace(e)); }
  }

  public static void rollbackQuietly(Connection conn)
  {
    try
    {
      if (conn != null) conn.rollback();
    }
    catch(SQLException e) { Util.log.severe("DBUtil::rollback() " + Util.stackTrace(e)); }
  }

  public static void closeQuietly(Connection conn)
  {
    // A null argument is ignored, and close failures are swallowed.
    if (conn != null)
      try { conn.close(); } catch(SQLException ignor) { }
  }

  public static void closeQuietly(ResultSet rs)
  {
    if (rs != null)
      try { rs.close(); } catch(SQLException ignor) { }
  }

  public static void closeQuietly(Statement s)
  {
    if (s != null)
      try { s.close(); } catch(SQLException ignor) { }
  }

  public static void closeQuietly(ResultSet rs, Statement s)
  {
    // The result set is closed before its statement.
    closeQuietly(rs);
    closeQuietly(s);
  }

  public static boolean isConnectionClosed(Connection c)
  {
    // A failure while checking is reported as closed.
    try { return c.isClosed(); } catch(SQLException e) { return true; }
  }

  public static Timestamp getDatabaseTime(Connection con) throws SQLException
  {
    // Reads the database clock through a SELECT on DUAL, so it depends on a database that provides
    // the DUAL table and SYSDATE.
    return queryTimestamp(con, "SELECT SYSDATE FROM DUAL");
  }

  public static StringBuffer deleteFrom(String tableName)
  {
    // Returns "DELETE FROM <table> " with a trailing space, ready for a WHERE clause to be
    // appended.
    return new StringBuffer("DELETE").append(" ").append("FROM").append(" ").append(tableName).append(" ");
  }

  public static StringBuffer insertInto(String tableName, String... columnNames)
  {
    // Column names are comma-joined with no spaces, for example "INSERT INTO T (A,B)". Values are
    // added afterwards with appendValues.
    StringBuffer sql = new StringBuffer("INSERT INTO " + tableName + " (");
    for(int i=0; i<columnNames.length; i++)
    {
      if (i!= 0) sql.append(",");
      sql.append(columnNames[i]);
    }
    sql.append(")");
    return sql;
  }

  public static StringBuffer appendValues(StringBuffer sql, String values)
  {
    // The values string is inserted as given, so it must already be a comma-separated list of
    // literals or ? marks matching the column count.
    sql.append(" ").append(" VALUES").append("(").append(values).append(")");
    return sql;
  }

  public static StringBuffer appendSet(StringBuffer sql, String tableName, String columnName)
  {
    // This form writes "column = ?", so the caller binds each such column in call order.
    return appendSet(sql, tableName, columnName, null, false, true);
  }

  public static StringBuffer appendSet(StringBuffer sql, String tableName, String columnName, String value, boolean useQuotes)
  {
    return appendSet(sql, tableName, columnName, value, useQuotes, false);
  }

  public static StringBuffer appendSet(StringBuffer sql, String tableName, String columnName, String value, boolean useQuotes, boolean usePlaceholder)
  {
    // An empty buffer starts the UPDATE statement, and each later call adds a comma, so tableName
    // is used only on the first call. For example, (A, "x", quoted) then (B, placeholder) gives
    // "UPDATE T SET A = 'x',B = ?".
    if (sql.length() == 0)
      sql.append("UPDATE ").append(tableName).append(" ").append("SET").append(" ");
    else
      sql.append(",");

    // usePlaceholder takes precedence over useQuotes, and the unquoted branch inserts the value
    // verbatim.
    if (usePlaceholder)
      sql.append(columnName).append(" = ").append("?");
    else if (useQuotes)
      sql.append(columnName).append(" = ").append("'").append(escapeQuotes(value)).append("'");
    else
      sql.append(columnName).append(" = ").append(value);

    return sql;
  }

  public static StringBuffer selectFrom(String from, String... columnNames)
  {
    StringBuffer sql = new StringBuffer();
    // Columns are comma-joined after SELECT. With no column names, SELECT is never written and the
    // result starts with " FROM".
    for(String columnName : columnNames)
    {
      if (sql.length() == 0)
        sql.append("SELECT").append(" ");
      else
        sql.append(",");

      sql.append(columnName);
    }
    sql.append(" ").append("FROM").append(" ");
    sql.append(from);
    return sql;
  }

  public static StringBuffer appendWhereOrNull(StringBuffer sql, String column, String value, boolean bindValue)
  {
    // The search is case-sensitive and matches WHERE anywhere in the buffer, and that choice
    // decides between WHERE and AND. For example, "SELECT A FROM T" with ("C", "x", true) becomes
    // "SELECT A FROM T WHERE (C = 'x' OR C IS NULL)".
    if (sql.indexOf(WHERE_KEYWORD) < 0)
      sql.append(" ").append(WHERE_KEYWORD).append(" ");
    else
      sql.append(" ").append(AND_KEYWORD).append(" ");

    // bindValue true makes the value an escaped, quoted literal; otherwise the value is inserted
    // verbatim.
    if (bindValue)
      return sql.append("(").append(column).append(" = ").append("'").append(escapeQuotes(value)).append("'").append(" OR ").append(column).append(" IS NULL)");
    else
      return sql.append("(").append(column).append(" = ").append(value).append(" OR ").append(column).append(" IS NULL)");
  }

  public static StringBuffer appendOrderBy(StringBuffer sql, String columnName, boolean asc)
  {
    // Later calls add ", COL ASC" or ", COL DESC" to an ORDER BY that is already in the buffer, so
    // call order sets sort priority.
    if (sql.indexOf(ORDER_BY_KEYWORD) < 0)
      sql.append(" ").append(ORDER_BY_KEYWORD).append(" ");
    else
      sql.append(", ");

    return sql.append(columnName).append(" ").append(asc ? ASC_KEYWORD : DESC_KEYWORD);
  }
}
