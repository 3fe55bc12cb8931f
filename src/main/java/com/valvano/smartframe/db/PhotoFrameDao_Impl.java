/*
 * Stores and reads SentHistory rows through a RoomDatabase. The constructor builds three reusable
 * statements: insert-or-replace, update by id, and delete by id. Each write method runs one of
 * them inside its own transaction, which commits only if setTransactionSuccessful is reached
 * before endTransaction. The read methods bind ids into a RoomSQLiteQuery and map the cursor's id,
 * desc, time, frameList and imgPath columns onto SentHistoryBean setters. They close the cursor
 * and release the query in finally. Insert and update bind the same five columns in the same
 * order, so a new column must be added to both binders and to all three readers.
 */
package com.valvano.smartframe.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PhotoFrameDao_Impl implements PhotoFrameDao {
  /**
   * Shared by every adapter, statement and query below; all transactions begin and end on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSentHistoryBean;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSentHistoryBean;

  /**
   * One compiled delete statement reused across calls; deleteSentHistoryById borrows it with
   * acquire and hands it back with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteSentHistoryById;

  public PhotoFrameDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSentHistoryBean = new EntityInsertionAdapter<SentHistoryBean>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. For example,
        // a bean with id 0 is stored as the next free id, while id 7 is stored as 7 and replaces
        // the row if 7 already exists.
        return "INSERT OR REPLACE INTO `SentHistory`(`id`,`desc`,`time`,`frameList`,`imgPath`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SentHistoryBean value) {
        stmt.bindLong(1, value.getId());

        // Text columns may be null and need bindNull, while time is a primitive long and is always
        // bound directly.
        if (value.getDesc() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDesc());
        }

        stmt.bindLong(3, value.getTime());

        if (value.getFrameList() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFrameList());
        }

        if (value.getImgPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImgPath());
        }
      }
    };
    // Matches on the bean's id (parameter 6) and sets id to that same value (parameter 1), so this
    // adapter never moves a row to a new id. OR ABORT undoes the statement's own changes if a
    // constraint fails.
    this.__updateAdapterOfSentHistoryBean = new EntityDeletionOrUpdateAdapter<SentHistoryBean>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `SentHistory` SET `id` = ?,`desc` = ?,`time` = ?,`frameList` = ?,`imgPath` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SentHistoryBean value) {
        stmt.bindLong(1, value.getId());

        if (value.getDesc() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDesc());
        }

        stmt.bindLong(3, value.getTime());

        if (value.getFrameList() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFrameList());
        }

        if (value.getImgPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getImgPath());
        }

        // The WHERE id is bound last, after the five SET values, because its placeholder comes
        // last in the query.
        stmt.bindLong(6, value.getId());
      }
    };
    this.__preparedStmtOfDeleteSentHistoryById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from SentHistory where id = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the rowid of the new row. On a duplicate id, OR REPLACE deletes the old row first.
   */
  @Override
  public long insertSentHistory(SentHistoryBean sentHistoryBean) {
    // Nothing is committed unless setTransactionSuccessful runs; if the insert throws,
    // endTransaction in finally rolls it back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSentHistoryBean.insertAndReturnId(sentHistoryBean);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateSentHistory(SentHistoryBean sentHistoryBean) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the number of rows changed, which is 0 when no row has this bean's id.
      _total += __updateAdapterOfSentHistoryBean.handle(sentHistoryBean);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteSentHistoryById(int id) {
    // The statement must be released in finally after use so later calls can acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSentHistoryById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // Returns the count of deleted rows, 0 when the id is absent.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSentHistoryById.release(_stmt);
    }
  }

  /**
   * Builds one placeholder per id, so ids {3, 5} give "where id in (?,?)" with 3 bound to index 1
   * and 5 to index 2. Only the first row the cursor yields is mapped, and null is returned when
   * none match.
   */
  @Override
  public SentHistoryBean findSentHistoryByIds(int[] ids) {
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("select * from SentHistory where id in (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once by name; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing from the result.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDesc = _cursor.getColumnIndexOrThrow("desc");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfFrameList = _cursor.getColumnIndexOrThrow("frameList");
      final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
      final SentHistoryBean _result;
      // moveToFirst is false on an empty result, which leads to the null return.
      if(_cursor.moveToFirst()) {
        _result = new SentHistoryBean();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpDesc;
        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        _result.setDesc(_tmpDesc);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpFrameList;
        _tmpFrameList = _cursor.getString(_cursorIndexOfFrameList);
        _result.setFrameList(_tmpFrameList);
        final String _tmpImgPath;
        _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
        _result.setImgPath(_tmpImgPath);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // release hands the query back to RoomSQLiteQuery's pool, so it must not be touched after
      // this line.
      _statement.release();
    }
  }

  /**
   * Same mapping as findSentHistoryByIds but with a single bound id; returns null when no row has
   * it.
   */
  @Override
  public SentHistoryBean findSentHistoryById(int id) {
    final String _sql = "select * from SentHistory where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDesc = _cursor.getColumnIndexOrThrow("desc");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfFrameList = _cursor.getColumnIndexOrThrow("frameList");
      final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
      final SentHistoryBean _result;
      if(_cursor.moveToFirst()) {
        _result = new SentHistoryBean();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpDesc;
        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        _result.setDesc(_tmpDesc);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final String _tmpFrameList;
        _tmpFrameList = _cursor.getString(_cursorIndexOfFrameList);
        _result.setFrameList(_tmpFrameList);
        final String _tmpImgPath;
        _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
        _result.setImgPath(_tmpImgPath);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The list is ordered newest time first and is empty, not null, when the table has no rows.
   */
  @Override
  public List<SentHistoryBean> getAllSentHistory() {
    final String _sql = "select * from SentHistory order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfDesc = _cursor.getColumnIndexOrThrow("desc");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfFrameList = _cursor.getColumnIndexOrThrow("frameList");
      final int _cursorIndexOfImgPath = _cursor.getColumnIndexOrThrow("imgPath");
      // The cursor's row count presizes the list.
      final List<SentHistoryBean> _result = new ArrayList<SentHistoryBean>(_cursor.getCount());
      // The cursor starts before the first row, so this loop visits each row once and does not run
      // at all on an empty table.
      while(_cursor.moveToNext()) {
        final SentHistoryBean _item;
        _item = new SentHistoryBean();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpDesc;
        _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
        _item.setDesc(_tmpDesc);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final String _tmpFrameList;
        _tmpFrameList = _cursor.getString(_cursorIndexOfFrameList);
        _item.setFrameList(_tmpFrameList);
        final String _tmpImgPath;
        _tmpImgPath = _cursor.getString(_cursorIndexOfImgPath);
        _item.setImgPath(_tmpImgPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
