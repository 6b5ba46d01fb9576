/*
 * Wraps a JDBC result set so that closing it also closes the statement that produced it, which
 * lets a caller that holds only the result set free both with one close call or a
 * try-with-resources block. Every other method passes its arguments unchanged to the wrapped set
 * and returns its answer. Cursor position, column values, warnings and pending updates therefore
 * all live in the wrapped set. The wrapper keeps no state of its own beyond that one reference.
 * Only close behaves differently: it reads the statement first, then closes the set, then closes
 * the statement.
 */
package db;

import java.sql.*;

/** A result set that also closes its statement when it is closed; every other call goes to the wrapped set. */
public class AutoClosingResultSet implements ResultSet
{
  /**
   * The one delegate, set once and never replaced, so the wrapper always speaks for the same set
   * and its statement. It is not checked for null; a null here makes every call, close included,
   * throw NullPointerException.
   */
  private final ResultSet rs;

  /**
   * Takes the set as it is given. From now on, closing this wrapper also closes the statement
   * behind the set, so the caller must not run that statement again after the wrapper is closed.
   */
  public AutoClosingResultSet(ResultSet rs) { this.rs = rs; }

  /**
   * In a try-with-resources block this runs at the block's end. The caller needs no handle on the
   * statement to free it.
   */
  public void close() throws SQLException
  {
    // The statement is read before the set is closed, because JDBC methods on a closed result set
    // throw SQLException. It can be null for sets that no statement produced, such as those from
    // DatabaseMetaData, and the null check below covers that case. If this call throws, neither
    // the set nor the statement gets closed.
    Statement stmt = rs.getStatement();
    // The finally block closes the statement even when closing the set throws. If both calls
    // throw, the statement's exception is the one that propagates and the set's exception is lost.
    try { rs.close(); }
    finally { if (stmt != null) stmt.close(); }
  }

  /**
   * From here on each method forwards to the wrapped set unchanged. absolute(n) counts from the
   * first row for positive n and from the last for negative n, so absolute(-1) is the last row; it
   * returns false when the cursor lands outside the rows.
   */
  public boolean absolute(int a0) throws SQLException { return rs.absolute(a0); }
  public void afterLast() throws SQLException { rs.afterLast(); }
  public void beforeFirst() throws SQLException { rs.beforeFirst(); }
  /**
   * Discards updates made to the current row that updateRow has not yet written; it does nothing
   * once they are written.
   */
  public void cancelRowUpdates() throws SQLException { rs.cancelRowUpdates(); }
  public void clearWarnings() throws SQLException { rs.clearWarnings(); }
  public void deleteRow() throws SQLException { rs.deleteRow(); }
  /**
   * In these pairs, a String argument is a column label and an int argument is the 1-based column
   * index. findColumn converts a label to that index.
   */
  public int findColumn(String a0) throws SQLException { return rs.findColumn(a0); }
  /**
   * first, last, previous and the other moves backward or to an absolute row need a scrollable
   * set; on a forward-only set the driver throws SQLException, and the wrapper passes that
   * exception through.
   */
  public boolean first() throws SQLException { return rs.first(); }
  public Array getArray(String a0) throws SQLException { return rs.getArray(a0); }
  public Array getArray(int a0) throws SQLException { return rs.getArray(a0); }
  public java.io.InputStream getAsciiStream(String a0) throws SQLException { return rs.getAsciiStream(a0); }
  public java.io.InputStream getAsciiStream(int a0) throws SQLException { return rs.getAsciiStream(a0); }
  /**
   * The overloads with a scale argument are deprecated in JDBC but are still part of the ResultSet
   * interface, so they are forwarded like the rest.
   */
  public java.math.BigDecimal getBigDecimal(String a0, int a1) throws SQLException { return rs.getBigDecimal(a0, a1); }
  public java.math.BigDecimal getBigDecimal(String a0) throws SQLException { return rs.getBigDecimal(a0); }
  public java.math.BigDecimal getBigDecimal(int a0, int a1) throws SQLException { return rs.getBigDecimal(a0, a1); }
  public java.math.BigDecimal getBigDecimal(int a0) throws SQLException { return rs.getBigDecimal(a0); }
  public java.io.InputStream getBinaryStream(String a0) throws SQLException { return rs.getBinaryStream(a0); }
  public java.io.InputStream getBinaryStream(int a0) throws SQLException { return rs.getBinaryStream(a0); }
  public Blob getBlob(String a0) throws SQLException { return rs.getBlob(a0); }
  public Blob getBlob(int a0) throws SQLException { return rs.getBlob(a0); }
  public boolean getBoolean(String a0) throws SQLException { return rs.getBoolean(a0); }
  public boolean getBoolean(int a0) throws SQLException { return rs.getBoolean(a0); }
  public byte getByte(String a0) throws SQLException { return rs.getByte(a0); }
  public byte getByte(int a0) throws SQLException { return rs.getByte(a0); }
  public byte[] getBytes(String a0) throws SQLException { return rs.getBytes(a0); }
  public byte[] getBytes(int a0) throws SQLException { return rs.getBytes(a0); }
  public java.io.Reader getCharacterStream(String a0) throws SQLException { return rs.getCharacterStream(a0); }
  public java.io.Reader getCharacterStream(int a0) throws SQLException { return rs.getCharacterStream(a0); }
  public Clob getClob(String a0) throws SQLException { return rs.getClob(a0); }
  public Clob getClob(int a0) throws SQLException { return rs.getClob(a0); }
  public int getConcurrency() throws SQLException { return rs.getConcurrency(); }
  public String getCursorName() throws SQLException { return rs.getCursorName(); }
  /**
   * In the Calendar overloads, the calendar supplies the time zone used to build the value when
   * the column stores none; it is passed through untouched.
   */
  public Date getDate(String a0, java.util.Calendar a1) throws SQLException { return rs.getDate(a0, a1); }
  public Date getDate(String a0) throws SQLException { return rs.getDate(a0); }
  public Date getDate(int a0, java.util.Calendar a1) throws SQLException { return rs.getDate(a0, a1); }
  public Date getDate(int a0) throws SQLException { return rs.getDate(a0); }
  public double getDouble(String a0) throws SQLException { return rs.getDouble(a0); }
  public double getDouble(int a0) throws SQLException { return rs.getDouble(a0); }
  public int getFetchDirection() throws SQLException { return rs.getFetchDirection(); }
  public int getFetchSize() throws SQLException { return rs.getFetchSize(); }
  public float getFloat(String a0) throws SQLException { return rs.getFloat(a0); }
  public float getFloat(int a0) throws SQLException { return rs.getFloat(a0); }
  public int getHoldability() throws SQLException { return rs.getHoldability(); }
  public int getInt(String a0) throws SQLException { return rs.getInt(a0); }
  public int getInt(int a0) throws SQLException { return rs.getInt(a0); }
  public long getLong(String a0) throws SQLException { return rs.getLong(a0); }
  public long getLong(int a0) throws SQLException { return rs.getLong(a0); }
  public ResultSetMetaData getMetaData() throws SQLException { return rs.getMetaData(); }
  public java.io.Reader getNCharacterStream(String a0) throws SQLException { return rs.getNCharacterStream(a0); }
  public java.io.Reader getNCharacterStream(int a0) throws SQLException { return rs.getNCharacterStream(a0); }
  public NClob getNClob(String a0) throws SQLException { return rs.getNClob(a0); }
  public NClob getNClob(int a0) throws SQLException { return rs.getNClob(a0); }
  public String getNString(String a0) throws SQLException { return rs.getNString(a0); }
  public String getNString(int a0) throws SQLException { return rs.getNString(a0); }
  /**
   * The Class overloads have the driver convert the column to the requested Java type. The Map
   * overloads use the map to resolve user-defined SQL types to classes.
   */
  public <T> T getObject(String a0, Class<T> a1) throws SQLException { return rs.getObject(a0, a1); }
  public Object getObject(String a0, java.util.Map<String, Class<?>> a1) throws SQLException { return rs.getObject(a0, a1); }
  public Object getObject(String a0) throws SQLException { return rs.getObject(a0); }
  public <T> T getObject(int a0, Class<T> a1) throws SQLException { return rs.getObject(a0, a1); }
  public Object getObject(int a0, java.util.Map<String, Class<?>> a1) throws SQLException { return rs.getObject(a0, a1); }
  public Object getObject(int a0) throws SQLException { return rs.getObject(a0); }
  public Ref getRef(String a0) throws SQLException { return rs.getRef(a0); }
  public Ref getRef(int a0) throws SQLException { return rs.getRef(a0); }
  /**
   * Row numbers start at 1, and 0 means there is no current row, as before the first row or after
   * the last.
   */
  public int getRow() throws SQLException { return rs.getRow(); }
  public RowId getRowId(String a0) throws SQLException { return rs.getRowId(a0); }
  public RowId getRowId(int a0) throws SQLException { return rs.getRowId(a0); }
  public SQLXML getSQLXML(String a0) throws SQLException { return rs.getSQLXML(a0); }
  public SQLXML getSQLXML(int a0) throws SQLException { return rs.getSQLXML(a0); }
  public short getShort(String a0) throws SQLException { return rs.getShort(a0); }
  public short getShort(int a0) throws SQLException { return rs.getShort(a0); }
  /**
   * Returns the statement exactly as the wrapped set reports it, not a wrapper. Closing it
   * directly therefore closes the statement and, under JDBC, its current result set too, while
   * this wrapper stays in place.
   */
  public Statement getStatement() throws SQLException { return rs.getStatement(); }
  public String getString(String a0) throws SQLException { return rs.getString(a0); }
  public String getString(int a0) throws SQLException { return rs.getString(a0); }
  public Time getTime(String a0, java.util.Calendar a1) throws SQLException { return rs.getTime(a0, a1); }
  public Time getTime(String a0) throws SQLException { return rs.getTime(a0); }
  public Time getTime(int a0, java.util.Calendar a1) throws SQLException { return rs.getTime(a0, a1); }
  public Time getTime(int a0) throws SQLException { return rs.getTime(a0); }
  public Timestamp getTimestamp(String a0, java.util.Calendar a1) throws SQLException { return rs.getTimestamp(a0, a1); }
  public Timestamp getTimestamp(String a0) throws SQLException { return rs.getTimestamp(a0); }
  public Timestamp getTimestamp(int a0, java.util.Calendar a1) throws SQLException { return rs.getTimestamp(a0, a1); }
  public Timestamp getTimestamp(int a0) throws SQLException { return rs.getTimestamp(a0); }
  public int getType() throws SQLException { return rs.getType(); }
  public java.net.URL getURL(String a0) throws SQLException { return rs.getURL(a0); }
  public java.net.URL getURL(int a0) throws SQLException { return rs.getURL(a0); }
  public java.io.InputStream getUnicodeStream(String a0) throws SQLException { return rs.getUnicodeStream(a0); }
  public java.io.InputStream getUnicodeStream(int a0) throws SQLException { return rs.getUnicodeStream(a0); }
  /**
   * Warnings chain on the wrapped set. They are cleared when clearWarnings is called and, under
   * JDBC, each time a new row is read.
   */
  public SQLWarning getWarnings() throws SQLException { return rs.getWarnings(); }
  /**
   * The cursor must be on the insert row, reached by moveToInsertRow; moveToCurrentRow then
   * returns it to the row it was on before.
   */
  public void insertRow() throws SQLException { rs.insertRow(); }
  public boolean isAfterLast() throws SQLException { return rs.isAfterLast(); }
  public boolean isBeforeFirst() throws SQLException { return rs.isBeforeFirst(); }
  /**
   * Reports the wrapped set's state only; after close it turns true even though the wrapper keeps
   * no flag of its own.
   */
  public boolean isClosed() throws SQLException { return rs.isClosed(); }
  public boolean isFirst() throws SQLException { return rs.isFirst(); }
  public boolean isLast() throws SQLException { return rs.isLast(); }
  /**
   * isWrapperFor and unwrap consult the wrapped set alone, so they see its types and the driver's,
   * never this wrapper's own class.
   */
  public boolean isWrapperFor(Class<?> a0) throws SQLException { return rs.isWrapperFor(a0); }
  public boolean last() throws SQLException { return rs.last(); }
  public void moveToCurrentRow() throws SQLException { rs.moveToCurrentRow(); }
  public void moveToInsertRow() throws SQLException { rs.moveToInsertRow(); }
  /**
   * Returns false once the cursor passes the last row; for an empty set it returns false on the
   * very first call.
   */
  public boolean next() throws SQLException { return rs.next(); }
  public boolean previous() throws SQLException { return rs.previous(); }
  public void refreshRow() throws SQLException { rs.refreshRow(); }
  /**
   * Moves by an offset from the current row; relative(0) keeps the row. A move past either end
   * leaves the cursor before the first row or after the last and returns false.
   */
  public boolean relative(int a0) throws SQLException { return rs.relative(a0); }
  public boolean rowDeleted() throws SQLException { return rs.rowDeleted(); }
  public boolean rowInserted() throws SQLException { return rs.rowInserted(); }
  public boolean rowUpdated() throws SQLException { return rs.rowUpdated(); }
  public void setFetchDirection(int a0) throws SQLException { rs.setFetchDirection(a0); }
  /**
   * The fetch size is a hint to the driver for how many rows to fetch per round trip; 0 lets the
   * driver choose.
   */
  public void setFetchSize(int a0) throws SQLException { rs.setFetchSize(a0); }
  public <T> T unwrap(Class<T> a0) throws SQLException { return rs.unwrap(a0); }
  public void updateArray(String a0, Array a1) throws SQLException { rs.updateArray(a0, a1); }
  public void updateArray(int a0, Array a1) throws SQLException { rs.updateArray(a0, a1); }
  /**
   * The int and long length overloads differ only in the width of the byte count; overloads
   * without a length read the stream to its end.
   */
  public void updateAsciiStream(String a0, java.io.InputStream a1, int a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
  public void updateAsciiStream(String a0, java.io.InputStream a1, long a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
  public void updateAsciiStream(String a0, java.io.InputStream a1) throws SQLException { rs.updateAsciiStream(a0, a1); }
  public void updateAsciiStream(int a0, java.io.InputStream a1, int a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
  public void updateAsciiStream(int a0, java.io.InputStream a1, long a2) throws SQLException { rs.updateAsciiStream(a0, a1, a2); }
  public void updateAsciiStream(int a0, java.io.InputStream a1) throws SQLException { rs.updateAsciiStream(a0, a1); }
  public void updateBigDecimal(String a0, java.math.BigDecimal a1) throws SQLException { rs.updateBigDecimal(a0, a1); }
  public void updateBigDecimal(int a0, java.math.BigDecimal a1) throws SQLException { rs.updateBigDecimal(a0, a1); }
  public void updateBinaryStream(String a0, java.io.InputStream a1, int a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
  public void updateBinaryStream(String a0, java.io.InputStream a1, long a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
  public void updateBinaryStream(String a0, java.io.InputStream a1) throws SQLException { rs.updateBinaryStream(a0, a1); }
  public void updateBinaryStream(int a0, java.io.InputStream a1, int a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
  public void updateBinaryStream(int a0, java.io.InputStream a1, long a2) throws SQLException { rs.updateBinaryStream(a0, a1, a2); }
  public void updateBinaryStream(int a0, java.io.InputStream a1) throws SQLException { rs.updateBinaryStream(a0, a1); }
  /**
   * The Blob and Clob writers take either a stream or reader with an optional length, or a
   * ready-made object.
   */
  public void updateBlob(String a0, java.io.InputStream a1, long a2) throws SQLException { rs.updateBlob(a0, a1, a2); }
  public void updateBlob(String a0, java.io.InputStream a1) throws SQLException { rs.updateBlob(a0, a1); }
  public void updateBlob(String a0, Blob a1) throws SQLException { rs.updateBlob(a0, a1); }
  public void updateBlob(int a0, java.io.InputStream a1, long a2) throws SQLException { rs.updateBlob(a0, a1, a2); }
  public void updateBlob(int a0, java.io.InputStream a1) throws SQLException { rs.updateBlob(a0, a1); }
  public void updateBlob(int a0, Blob a1) throws SQLException { rs.updateBlob(a0, a1); }
  public void updateBoolean(String a0, boolean a1) throws SQLException { rs.updateBoolean(a0, a1); }
  public void updateBoolean(int a0, boolean a1) throws SQLException { rs.updateBoolean(a0, a1); }
  public void updateByte(String a0, byte a1) throws SQLException { rs.updateByte(a0, a1); }
  public void updateByte(int a0, byte a1) throws SQLException { rs.updateByte(a0, a1); }
  public void updateBytes(String a0, byte[] a1) throws SQLException { rs.updateBytes(a0, a1); }
  public void updateBytes(int a0, byte[] a1) throws SQLException { rs.updateBytes(a0, a1); }
  public void updateCharacterStream(String a0, java.io.Reader a1, int a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
  public void updateCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
  public void updateCharacterStream(String a0, java.io.Reader a1) throws SQLException { rs.updateCharacterStream(a0, a1); }
  public void updateCharacterStream(int a0, java.io.Reader a1, int a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
  public void updateCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { rs.updateCharacterStream(a0, a1, a2); }
  public void updateCharacterStream(int a0, java.io.Reader a1) throws SQLException { rs.updateCharacterStream(a0, a1); }
  public void updateClob(String a0, java.io.Reader a1, long a2) throws SQLException { rs.updateClob(a0, a1, a2); }
  public void updateClob(String a0, java.io.Reader a1) throws SQLException { rs.updateClob(a0, a1); }
  public void updateClob(String a0, Clob a1) throws SQLException { rs.updateClob(a0, a1); }
  public void updateClob(int a0, java.io.Reader a1, long a2) throws SQLException { rs.updateClob(a0, a1, a2); }
  public void updateClob(int a0, java.io.Reader a1) throws SQLException { rs.updateClob(a0, a1); }
  public void updateClob(int a0, Clob a1) throws SQLException { rs.updateClob(a0, a1); }
  public void updateDate(String a0, Date a1) throws SQLException { rs.updateDate(a0, a1); }
  public void updateDate(int a0, Date a1) throws SQLException { rs.updateDate(a0, a1); }
  public void updateDouble(String a0, double a1) throws SQLException { rs.updateDouble(a0, a1); }
  public void updateDouble(int a0, double a1) throws SQLException { rs.updateDouble(a0, a1); }
  public void updateFloat(String a0, float a1) throws SQLException { rs.updateFloat(a0, a1); }
  public void updateFloat(int a0, float a1) throws SQLException { rs.updateFloat(a0, a1); }
  public void updateInt(String a0, int a1) throws SQLException { rs.updateInt(a0, a1); }
  public void updateInt(int a0, int a1) throws SQLException { rs.updateInt(a0, a1); }
  public void updateLong(String a0, long a1) throws SQLException { rs.updateLong(a0, a1); }
  public void updateLong(int a0, long a1) throws SQLException { rs.updateLong(a0, a1); }
  public void updateNCharacterStream(String a0, java.io.Reader a1, long a2) throws SQLException { rs.updateNCharacterStream(a0, a1, a2); }
  public void updateNCharacterStream(String a0, java.io.Reader a1) throws SQLException { rs.updateNCharacterStream(a0, a1); }
  public void updateNCharacterStream(int a0, java.io.Reader a1, long a2) throws SQLException { rs.updateNCharacterStream(a0, a1, a2); }
  public void updateNCharacterStream(int a0, java.io.Reader a1) throws SQLException { rs.updateNCharacterStream(a0, a1); }
  public void updateNClob(String a0, java.io.Reader a1, long a2) throws SQLException { rs.updateNClob(a0, a1, a2); }
  public void updateNClob(String a0, java.io.Reader a1) throws SQLException { rs.updateNClob(a0, a1); }
  public void updateNClob(String a0, NClob a1) throws SQLException { rs.updateNClob(a0, a1); }
  public void updateNClob(int a0, java.io.Reader a1, long a2) throws SQLException { rs.updateNClob(a0, a1, a2); }
  public void updateNClob(int a0, java.io.Reader a1) throws SQLException { rs.updateNClob(a0, a1); }
  public void updateNClob(int a0, NClob a1) throws SQLException { rs.updateNClob(a0, a1); }
  public void updateNString(String a0, String a1) throws SQLException { rs.updateNString(a0, a1); }
  public void updateNString(int a0, String a1) throws SQLException { rs.updateNString(a0, a1); }
  /**
   * Sets the column to SQL NULL. Like every update method here, it changes only the set's copy of
   * the row until updateRow or insertRow writes it.
   */
  public void updateNull(String a0) throws SQLException { rs.updateNull(a0); }
  public void updateNull(int a0) throws SQLException { rs.updateNull(a0); }
  /**
   * The int overloads pass a scale, the number of digits after the decimal point for DECIMAL and
   * NUMERIC values, which is ignored for other types. The SQLType overloads name the target type
   * instead.
   */
  public void updateObject(String a0, Object a1, int a2) throws SQLException { rs.updateObject(a0, a1, a2); }
  public void updateObject(String a0, Object a1, SQLType a2, int a3) throws SQLException { rs.updateObject(a0, a1, a2, a3); }
  public void updateObject(String a0, Object a1, SQLType a2) throws SQLException { rs.updateObject(a0, a1, a2); }
  public void updateObject(String a0, Object a1) throws SQLException { rs.updateObject(a0, a1); }
  public void updateObject(int a0, Object a1, int a2) throws SQLException { rs.updateObject(a0, a1, a2); }
  public void updateObject(int a0, Object a1, SQLType a2, int a3) throws SQLException { rs.updateObject(a0, a1, a2, a3); }
  public void updateObject(int a0, Object a1, SQLType a2) throws SQLException { rs.updateObject(a0, a1, a2); }
  public void updateObject(int a0, Object a1) throws SQLException { rs.updateObject(a0, a1); }
  public void updateRef(String a0, Ref a1) throws SQLException { rs.updateRef(a0, a1); }
  public void updateRef(int a0, Ref a1) throws SQLException { rs.updateRef(a0, a1); }
  /**
   * Writes the pending updates of the current row to the database; it cannot be used while the
   * cursor is on the insert row.
   */
  public void updateRow() throws SQLException { rs.updateRow(); }
  public void updateRowId(String a0, RowId a1) throws SQLException { rs.updateRowId(a0, a1); }
  public void updateRowId(int a0, RowId a1) throws SQLException { rs.updateRowId(a0, a1); }
  public void updateSQLXML(String a0, SQLXML a1) throws SQLException { rs.updateSQLXML(a0, a1); }
  public void updateSQLXML(int a0, SQLXML a1) throws SQLException { rs.updateSQLXML(a0, a1); }
  public void updateShort(String a0, short a1) throws SQLException { rs.updateShort(a0, a1); }
  public void updateShort(int a0, short a1) throws SQLException { rs.updateShort(a0, a1); }
  public void updateString(String a0, String a1) throws SQLException { rs.updateString(a0, a1); }
  public void updateString(int a0, String a1) throws SQLException { rs.updateString(a0, a1); }
  public void updateTime(String a0, Time a1) throws SQLException { rs.updateTime(a0, a1); }
  public void updateTime(int a0, Time a1) throws SQLException { rs.updateTime(a0, a1); }
  public void updateTimestamp(String a0, Timestamp a1) throws SQLException { rs.updateTimestamp(a0, a1); }
  public void updateTimestamp(int a0, Timestamp a1) throws SQLException { rs.updateTimestamp(a0, a1); }
  /**
   * Answers for the last column read, whether it was read through the wrapper or the wrapped set,
   * because that state lives in the wrapped set. After a getInt returns 0, this call tells a
   * stored 0 from NULL.
   */
  public boolean wasNull() throws SQLException { return rs.wasNull(); }
}
