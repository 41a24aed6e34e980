/*
 * Wraps a driver PreparedStatement handed out by a PooledConnection and forwards nearly every JDBC
 * call to that delegate unchanged. Before executing, the execute, executeQuery, executeUpdate and
 * executeBatch variants pass SQL text to the owning connection's recordStatement. The
 * parameterless forms take that text from the connection's getLastSql. close does not always close
 * the driver statement: a pooled instance hands itself back to the connection's cache under its
 * key, and only a non-pooled one closes the delegate through closeDelegate. Methods added in later
 * JDBC versions are reached through reflection on the delegate's runtime class, so a driver
 * lacking them yields an SQLException rather than a linkage error.
 */
package welroren.secsignersigg;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/**
 * Implements the full PreparedStatement interface itself, so callers can use it wherever a driver
 * statement is expected while close stays under the pool's control.
 */
public class CachedPreparedStatement implements PreparedStatement {

  /**
   * The driver statement that does the real work; every call here reaches it, and closeDelegate is
   * the only place in this class that closes it.
   */
  private PreparedStatement delegate;
  /**
   * Owning connection; it supplies the pool settings at construction, receives recorded SQL and
   * takes this wrapper back into its cache on close.
   */
  private PooledConnection connection;
  /**
   * Key under which close returns this wrapper to the connection's cache; it also appears in the
   * creation log line.
   */
  private PreparedStatementKey key;
  /**
   * Fixes close behaviour for the wrapper's whole life: true hands it to the cache, false closes
   * the delegate.
   */
  private boolean pooled;
  /**
   * Read once from the pool's isHistoryEnabled in the constructor, so a later change to the pool's
   * setting does not affect statements already created.
   */
  private boolean loggingEnabled;
  private String poolName;
  /**
   * Short identity used in every log line, derived once in the constructor.
   */
  private String statementDescription;

  /**
   * Caches the pool's logging flag and alias and derives the description before anything is
   * logged, since the log lines depend on all three; connection must not be null, as getPool is
   * called on it straight away.
   */
  public CachedPreparedStatement(PooledConnection connection,
      PreparedStatementKey key, PreparedStatement delegate, boolean pooled) {
    this.connection = connection;
    this.key = key;
    this.delegate = delegate;
    this.pooled = pooled;
    loggingEnabled = this.connection.getPool().isHistoryEnabled();
    poolName = this.connection.getPool().getAlias();
    // toString is not overridden in this class, so this yields Object's form: class name, then
    // '@', then the hex hash.
    statementDescription = toString();
    // Keeps only the part from '@' on, so
    // "welroren.secsignersigg.CachedPreparedStatement@1b6d3586" becomes "@1b6d3586". With no '@',
    // indexOf gives -1 and the full text stays; i > 0 also leaves the text alone if '@' were the
    // first character.
    int i = statementDescription.indexOf('@');
    if (i > 0) {
      statementDescription = statementDescription.substring(i);
    }
    // When history is off no log text is built at all, so creation costs only the description work
    // above.
    if (loggingEnabled) {
      String prefix = "SecConnectionPool \""+poolName+"\": SecConnection "+
                      this.connection.toString()+
                      ": SecPreparedStatement ";
      String detail = statementDescription+
                      " created with key \""+this.key+"\".";
      String s = prefix+detail;
      // Pooled statements get an extra ": " after the prefix. A pooled one logs
      // "...SecPreparedStatement : @1b6d3586 created with key ..." and a non-pooled one logs
      // "...SecPreparedStatement @1b6d3586 created with key ...", so the two kinds can be told
      // apart in the log.
      if (this.pooled) {
        s = prefix+": "+detail;
      }
      Logger.logDump(s);
    }
  }

  public void addBatch() throws SQLException {
    delegate.addBatch();
  }

  public void clearParameters() throws SQLException {
    delegate.clearParameters();
  }

  public boolean execute() throws SQLException {
    // The parameterless execute forms carry no SQL of their own, so the recorded text is whatever
    // the connection returns from getLastSql. Recording happens before the delegate runs, so it
    // takes place even when execution then fails.
    connection.recordStatement(connection.getLastSql());
    return delegate.execute();
  }

  public ResultSet executeQuery() throws SQLException {
    connection.recordStatement(connection.getLastSql());
    return delegate.executeQuery();
  }

  public int executeUpdate() throws SQLException {
    connection.recordStatement(connection.getLastSql());
    return delegate.executeUpdate();
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    return delegate.getMetaData();
  }

  public ParameterMetaData getParameterMetaData() throws SQLException {
    return delegate.getParameterMetaData();
  }

  public void setArray(int arg0, Array arg1) throws SQLException {
    delegate.setArray(arg0,arg1);
  }

  /**
   * setAsciiStream(int, InputStream) is reached through reflection instead of a direct call. The
   * same lookup-invoke-unwrap pattern is used by every reflective method below.
   */
  @SuppressWarnings("unused")
  public void setAsciiStream(int arg0, InputStream arg1)
  throws SQLException {
    try {
      // getMethod finds a public method, declared or inherited, with exactly these parameter types
      // on the delegate's runtime class; int.class must match the primitive parameter, not
      // Integer.
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setAsciiStream",
                                                  new Class[]{int.class, InputStream.class});
      // arg0 is autoboxed to Integer here, and invoke unboxes it again to fit the int parameter.
      Object[] objs = new Object[]{arg0, arg1};
      // The return value is ignored because the target method is void.
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      // Exceptions thrown inside the driver's method arrive wrapped. An SQLException cause is
      // rethrown as the same object, so callers see the driver's own SQLState and error code.
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      // Any other cause, such as a RuntimeException, becomes an SQLException whose message holds
      // the wrapper's text, so the method keeps its declared exception type.
      throw new SQLException("setAsciiStream threw: "+ite);
    } catch (Exception e) {
      // Reached for reflection failures such as NoSuchMethodException or IllegalAccessException.
      // The throws in the previous catch lie outside the try, so they are not caught again here.
      // The message names JDK 1.6 whatever the actual cause was.
      throw new SQLException("setAsciiStream only available in JDK 1.6: "+e);
    }
  }

  /**
   * Same reflective call with an int length; arg2 boxes to Integer and is matched against
   * int.class.
   */
  @SuppressWarnings("unused")
  public void setAsciiStream(int arg0, InputStream arg1,
      int arg2) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setAsciiStream",
                                                  new Class[]{int.class, InputStream.class, int.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setAsciiStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setAsciiStream only available in JDK 1.6: "+e);
    }
  }

  /**
   * For the long-length overload, arg2 boxes to Long to match long.class, so getMethod selects
   * this signature and not the int-length one.
   */
  @SuppressWarnings("unused")
  public void setAsciiStream(int arg0, InputStream arg1,
      long arg2) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setAsciiStream",
                                                  new Class[]{int.class, InputStream.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setAsciiStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setAsciiStream only available in JDK 1.6: "+e);
    }
  }

  public void setBigDecimal(int arg0, BigDecimal arg1)
  throws SQLException {
    delegate.setBigDecimal(arg0,arg1);
  }

  /**
   * setBinaryStream without a length goes through reflection, while the int-length form just below
   * is called directly on the delegate.
   */
  @SuppressWarnings("unused")
  public void setBinaryStream(int arg0, InputStream arg1)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setBinaryStream",
                                                  new Class[]{int.class, InputStream.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setBinaryStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setBinaryStream only available in JDK 1.6: "+e);
    }
  }

  /**
   * Forwarded directly, unlike the other two setBinaryStream overloads, so any error comes
   * straight from the delegate without being rewrapped.
   */
  public void setBinaryStream(int arg0, InputStream arg1, int arg2)
  throws SQLException {
    delegate.setBinaryStream(arg0,arg1,arg2);
  }

  @SuppressWarnings("unused")
  public void setBinaryStream(int arg0, InputStream arg1, long arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setBinaryStream",
                                                  new Class[]{int.class, InputStream.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setBinaryStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setBinaryStream only available in JDK 1.6: "+e);
    }
  }

  public void setBlob(int arg0, Blob arg1) throws SQLException {
    delegate.setBlob(arg0,arg1);
  }

  /**
   * A Blob value goes through the direct overload above, while stream input works only if the
   * driver class has this exact signature.
   */
  @SuppressWarnings("unused")
  public void setBlob(int arg0, InputStream arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setBlob",
                                                  new Class[]{int.class, InputStream.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setBlob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setBlob only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setBlob(int arg0, InputStream arg1, long arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setBlob",
                                                  new Class[]{int.class, InputStream.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setBlob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setBlob only available in JDK 1.6: "+e);
    }
  }

  public void setBoolean(int arg0, boolean arg1) throws SQLException {
    delegate.setBoolean(arg0,arg1);
  }

  public void setByte(int arg0, byte arg1) throws SQLException {
    delegate.setByte(arg0,arg1);
  }

  public void setBytes(int arg0, byte[] arg1) throws SQLException {
    delegate.setBytes(arg0,arg1);
  }

  /**
   * All three setCharacterStream overloads, including the int-length one, use reflection; a driver
   * that lacks the looked-up signature produces an SQLException from the generic catch.
   */
  @SuppressWarnings("unused")
  public void setCharacterStream(int arg0, Reader arg1)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setCharacterStream",
                                                  new Class[]{int.class, Reader.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setCharacterStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setCharacterStream only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setCharacterStream(int arg0, Reader arg1, int arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setCharacterStream",
                                                  new Class[]{int.class, Reader.class, int.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setCharacterStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setCharacterStream only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setCharacterStream(int arg0, Reader arg1, long arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setCharacterStream",
                                                  new Class[]{int.class, Reader.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setCharacterStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setCharacterStream only available in JDK 1.6: "+e);
    }
  }

  public void setClob(int arg0, Clob arg1) throws SQLException {
    delegate.setClob(arg0,arg1);
  }

  /**
   * setClob(int, Reader) is reflective, while setClob(int, Clob) above forwards directly.
   */
  @SuppressWarnings("unused")
  public void setClob(int arg0, Reader arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setClob",
                                                  new Class[]{int.class, Reader.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setClob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setClob only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setClob(int arg0, Reader arg1, long arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setClob",
                                                  new Class[]{int.class, Reader.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setClob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setClob only available in JDK 1.6: "+e);
    }
  }

  public void setDate(int arg0, Date arg1) throws SQLException {
    delegate.setDate(arg0,arg1);
  }

  public void setDate(int arg0, Date arg1, Calendar arg2)
  throws SQLException {
    delegate.setDate(arg0,arg1,arg2);
  }

  public void setDouble(int arg0, double arg1) throws SQLException {
    delegate.setDouble(arg0,arg1);
  }

  public void setFloat(int arg0, float arg1) throws SQLException {
    delegate.setFloat(arg0,arg1);
  }

  public void setInt(int arg0, int arg1) throws SQLException {
    delegate.setInt(arg0,arg1);
  }

  public void setLong(int arg0, long arg1) throws SQLException {
    delegate.setLong(arg0,arg1);
  }

  /**
   * Because the parameter types are given explicitly to getMethod rather than taken from the
   * arguments, a null Reader is still passed through to the driver.
   */
  @SuppressWarnings("unused")
  public void setNCharacterStream(int arg0, Reader arg1)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setNCharacterStream",
                                                  new Class[]{int.class, Reader.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setNCharacterStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setNCharacterStream only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setNCharacterStream(int arg0, Reader arg1, long arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setNCharacterStream",
                                                  new Class[]{int.class, Reader.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setNCharacterStream threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setNCharacterStream only available in JDK 1.6: "+e);
    }
  }

  /**
   * The three setNClob overloads are told apart only by the Class array passed to getMethod:
   * NClob, Reader, or Reader with long.
   */
  @SuppressWarnings("unused")
  public void setNClob(int arg0, NClob arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setNClob",
                                                  new Class[]{int.class, NClob.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setNClob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setNClob only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setNClob(int arg0, Reader arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setNClob",
                                                  new Class[]{int.class, Reader.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setNClob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setNClob only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setNClob(int arg0, Reader arg1, long arg2)
  throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setNClob",
                                                  new Class[]{int.class, Reader.class, long.class});
      Object[] objs = new Object[]{arg0, arg1, arg2};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setNClob threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setNClob only available in JDK 1.6: "+e);
    }
  }

  /**
   * String.class in the lookup means a null value reaches the driver's setNString unchanged.
   */
  @SuppressWarnings("unused")
  public void setNString(int arg0, String arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setNString",
                                                  new Class[]{int.class, String.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setNString threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setNString only available in JDK 1.6: "+e);
    }
  }

  public void setNull(int arg0, int arg1) throws SQLException {
    delegate.setNull(arg0,arg1);
  }

  public void setNull(int arg0, int arg1, String arg2)
  throws SQLException {
    delegate.setNull(arg0,arg1,arg2);
  }

  public void setObject(int arg0, Object arg1) throws SQLException {
    delegate.setObject(arg0,arg1);
  }

  public void setObject(int arg0, Object arg1, int arg2)
  throws SQLException {
    delegate.setObject(arg0,arg1,arg2);
  }

  public void setObject(int arg0, Object arg1, int arg2, int arg3)
  throws SQLException {
    delegate.setObject(arg0,arg1,arg2,arg3);
  }

  public void setRef(int arg0, Ref arg1) throws SQLException {
    delegate.setRef(arg0,arg1);
  }

  /**
   * The RowId is handed to the driver as it is; no conversion happens in this wrapper.
   */
  @SuppressWarnings("unused")
  public void setRowId(int arg0, RowId arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setRowId",
                                                  new Class[]{int.class, RowId.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setRowId threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setRowId only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings("unused")
  public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setSQLXML",
                                                  new Class[]{int.class, SQLXML.class});
      Object[] objs = new Object[]{arg0, arg1};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setSQLXML threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setSQLXML only available in JDK 1.6: "+e);
    }
  }

  public void setShort(int arg0, short arg1) throws SQLException {
    delegate.setShort(arg0,arg1);
  }

  public void setString(int arg0, String arg1) throws SQLException {
    delegate.setString(arg0,arg1);
  }

  public void setTime(int arg0, Time arg1) throws SQLException {
    delegate.setTime(arg0,arg1);
  }

  public void setTime(int arg0, Time arg1, Calendar arg2)
  throws SQLException {
    delegate.setTime(arg0,arg1,arg2);
  }

  public void setTimestamp(int arg0, Timestamp arg1)
  throws SQLException {
    delegate.setTimestamp(arg0,arg1);
  }

  public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2)
  throws SQLException {
    delegate.setTimestamp(arg0,arg1,arg2);
  }

  public void setURL(int arg0, URL arg1) throws SQLException {
    delegate.setURL(arg0,arg1);
  }

  /** @deprecated */
  public void setUnicodeStream(int arg0, InputStream arg1, int arg2)
  throws SQLException {
    // Deprecated in the interface, yet forwarded directly like the plain setters.
    delegate.setUnicodeStream(arg0,arg1,arg2);
  }

  public void addBatch(String sql) throws SQLException {
    delegate.addBatch(sql);
  }

  public void cancel() throws SQLException {
    delegate.cancel();
  }

  public void clearBatch() throws SQLException {
    delegate.clearBatch();
  }

  public void clearWarnings() throws SQLException {
    delegate.clearWarnings();
  }

  /**
   * Callers treat this as a normal close, but its effect depends entirely on pooled.
   */
  public void close() throws SQLException {
    if (pooled) {
      // Only the wrapper goes into the cache; the delegate is left open so it can be handed out
      // again under key.
      connection.cacheStatement(key,this);
      if (loggingEnabled) {
        Logger.logDump("SecConnectionPool \"" + poolName +
                       "\": SecPreparedStatement " + statementDescription +
                       " returned to Cache.");
      }
    } else {
      // Non-pooled statements are closed for real, and closeDelegate writes their log line.
      closeDelegate();
    }
  }

  /**
   * Package-private and final, so only code in this package can call it. It only writes the
   * "fetched from Cache." log line and changes no state.
   */
  final void logFetched() {
    if (loggingEnabled) {
      Logger.logDump("SecConnectionPool \"" + poolName +
                     "\": SecPreparedStatement " + statementDescription +
                     " fetched from Cache.");
    }
  }

  public boolean execute(String sql) throws SQLException {
    return delegate.execute(sql);
  }

  public boolean execute(String sql, int autoGeneratedKeys)
  throws SQLException {
    connection.recordStatement(sql+" "+autoGeneratedKeys);
    return delegate.execute(sql,autoGeneratedKeys);
  }

  public boolean execute(String sql, int[] columnIndexes)
  throws SQLException {
    connection.recordStatement(sql+" "+Collections.singletonList(columnIndexes));
    return delegate.execute(sql,columnIndexes);
  }

  public boolean execute(String sql, String[] columnNames)
  throws SQLException {
    // Arrays.asList gives a readable list, so column names "id" and "code" are recorded as the SQL
    // followed by " [id, code]". A null columnNames makes Arrays.asList throw NullPointerException
    // before the delegate is reached.
    connection.recordStatement(sql+" "+Arrays.asList(columnNames));
    return delegate.execute(sql,columnNames);
  }

  /**
   * Batch execution records the connection's last SQL, since no single statement text is available
   * here.
   */
  public int[] executeBatch() throws SQLException {
    connection.recordStatement(connection.getLastSql());
    return delegate.executeBatch();
  }

  /**
   * With an explicit SQL string, the string itself is recorded instead of getLastSql.
   */
  public ResultSet executeQuery(String sql) throws SQLException {
    connection.recordStatement(sql);
    return delegate.executeQuery(sql);
  }

  public int executeUpdate(String sql) throws SQLException {
    connection.recordStatement(sql);
    return delegate.executeUpdate(sql);
  }

  public int executeUpdate(String sql, int autoGeneratedKeys)
  throws SQLException {
    connection.recordStatement(sql+" "+autoGeneratedKeys);
    return delegate.executeUpdate(sql,autoGeneratedKeys);
  }

  public int executeUpdate(String sql, int[] columnIndexes)
  throws SQLException {
    connection.recordStatement(sql+" "+Collections.singletonList(columnIndexes));
    return delegate.executeUpdate(sql,columnIndexes);
  }

  public int executeUpdate(String sql, String[] columnNames)
  throws SQLException {
    connection.recordStatement(sql+" "+Arrays.asList(columnNames));
    return delegate.executeUpdate(sql,columnNames);
  }

  public Connection getConnection() throws SQLException {
    return delegate.getConnection();
  }

  public int getFetchDirection() throws SQLException {
    return delegate.getFetchDirection();
  }

  public int getFetchSize() throws SQLException {
    return delegate.getFetchSize();
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    return delegate.getGeneratedKeys();
  }

  public int getMaxFieldSize() throws SQLException {
    return delegate.getMaxFieldSize();
  }

  public int getMaxRows() throws SQLException {
    return delegate.getMaxRows();
  }

  public boolean getMoreResults() throws SQLException {
    return delegate.getMoreResults();
  }

  public boolean getMoreResults(int current) throws SQLException {
    return delegate.getMoreResults(current);
  }

  public int getQueryTimeout() throws SQLException {
    return delegate.getQueryTimeout();
  }

  public ResultSet getResultSet() throws SQLException {
    return delegate.getResultSet();
  }

  public int getResultSetConcurrency() throws SQLException {
    return delegate.getResultSetConcurrency();
  }

  public int getResultSetHoldability() throws SQLException {
    return delegate.getResultSetHoldability();
  }

  public int getResultSetType() throws SQLException {
    return delegate.getResultSetType();
  }

  public int getUpdateCount() throws SQLException {
    return delegate.getUpdateCount();
  }

  public SQLWarning getWarnings() throws SQLException {
    return delegate.getWarnings();
  }

  /**
   * Reports the delegate's state. A pooled wrapper already returned to the cache therefore still
   * reports false while its delegate is open.
   */
  public boolean isClosed() throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("isClosed",
                                                  new Class[]{});
      Object[] objs = new Object[]{};
      // invoke returns Object, which is cast to Boolean and unboxed. A null result would throw
      // NullPointerException, which the generic catch turns into an SQLException.
      return((Boolean)meth.invoke(delegate,objs)).booleanValue();
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("isClosed() threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("isClosed() only available in JDK 1.6: "+e);
    }
  }

  /**
   * Reports the driver's poolable hint, which is separate from this wrapper's pooled field.
   */
  @SuppressWarnings("unused")
  public boolean isPoolable() throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("isPoolable",
                                                  new Class[]{});
      Object[] objs = new Object[]{};
      return((Boolean)meth.invoke(delegate,objs)).booleanValue();
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("isPoolable() threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("isPoolable() only available in JDK 1.6: "+e);
    }
  }

  public void setCursorName(String name) throws SQLException {
    delegate.setCursorName(name);
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    delegate.setEscapeProcessing(enable);
  }

  public void setFetchDirection(int direction) throws SQLException {
    delegate.setFetchDirection(direction);
  }

  public void setFetchSize(int rows) throws SQLException {
    delegate.setFetchSize(rows);
  }

  public void setMaxFieldSize(int max) throws SQLException {
    delegate.setMaxFieldSize(max);
  }

  public void setMaxRows(int max) throws SQLException {
    delegate.setMaxRows(max);
  }

  /**
   * Passes the hint to the driver only; this wrapper's pooled flag and close behaviour are
   * unaffected.
   */
  @SuppressWarnings("unused")
  public void setPoolable(boolean poolable) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("setPoolable",
                                                  new Class[]{boolean.class});
      // The boolean is boxed to Boolean here, and invoke unboxes it to match boolean.class.
      Object[] objs = new Object[]{poolable};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("setPoolable threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("setPoolable only available in JDK 1.6: "+e);
    }
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    delegate.setQueryTimeout(seconds);
  }

  /**
   * The raw Class parameter explains the unchecked suppression. The answer comes from the delegate
   * alone; this wrapper's own type is not checked against arg0.
   */
  @SuppressWarnings({"unchecked","unused"})
  public boolean isWrapperFor(Class arg0) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("isWrapperFor",
                                                  new Class[]{Class.class});
      Object[] objs = new Object[]{arg0};
      return ((Boolean)meth.invoke(delegate,objs)).booleanValue();
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("isWrapperFor threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("isWrapperFor only available in JDK 1.6: "+e);
    }
  }

  @SuppressWarnings({"unchecked","unused"})
  public Object unwrap(Class arg0) throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("unwrap",
                                                  new Class[]{Class.class});
      Object[] objs = new Object[]{arg0};
      // The delegate's unwrap result is returned untouched, so a caller can reach the driver
      // object underneath; calls made on that object skip statement recording and close caching.
      return meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("unwrap threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("unwrap only available in JDK 1.6: "+e);
    }
  }

  /**
   * Package-private and final; close uses it for non-pooled instances. The log line is written
   * before delegate.close, so it appears even if the close then throws.
   */
  final void closeDelegate() throws SQLException {
    if (loggingEnabled) {
      Logger.logDump("SecConnectionPool \""+poolName+
                     "\": PreparedStatement "+statementDescription+
                     " will be closed.");
    }
    // Any later call made through this wrapper reaches a closed delegate.
    delegate.close();
  }

  // JDK 1.7 methods

  @SuppressWarnings("unused")
  public void closeOnCompletion() throws SQLException {
    // Same reflective scheme as the JDBC 4.0 methods above, but the generic catch names JDK 1.7 as
    // the requirement.
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("closeOnCompletion",
                                                  new Class[]{});
      Object[] objs = new Object[]{};
      meth.invoke(delegate,objs);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("closeOnCompletion threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("closeOnCompletion only available in JDK 1.7: "+e);
    }
  }

  @SuppressWarnings("unused")
  public boolean isCloseOnCompletion() throws SQLException {
    try {
      java.lang.reflect.
      Method meth = delegate.getClass().getMethod("isCloseOnCompletion",
                                                  new Class[]{});
      Object[] objs = new Object[]{};
      // The Boolean result is unboxed as in isClosed, with a null result ending in the generic
      // catch.
      return((Boolean)meth.invoke(delegate,objs)).booleanValue();
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getCause();
      if (t instanceof SQLException) {
        throw (SQLException)t;
      }
      throw new SQLException("isCloseOnCompletion threw: "+ite);
    } catch (Exception e) {
      throw new SQLException("isCloseOnCompletion only available in JDK 1.7: "+e);
    }
  }

  /**
   * Exposes the raw driver statement; calls made on it directly skip recordStatement and the
   * logging done in this class.
   */
  public PreparedStatement getDelegate() {
    return delegate;
  }
}
