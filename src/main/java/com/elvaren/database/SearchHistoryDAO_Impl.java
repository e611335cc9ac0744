/*
 * Stores search queries in the `search_history` table and reads them back as RxJava streams. An
 * insert passes through one reusable insertion adapter inside a transaction, wrapped in a
 * `Completable` that runs only when subscribed. Each read returns a `Flowable` tied to
 * `search_history`, so it queries again after every write to that table. Each cursor row becomes a
 * `SearchHistory`, with at most 20 rows per emission, newest first.
 */
package com.elvaren.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchHistoryDAO_Impl implements SearchHistoryDAO {
  // Database handle shared by the insertion adapter, the transaction in `insertSearch` and every
  // query below.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insert, so the INSERT statement is not
  // rebuilt per call.
  private final EntityInsertionAdapter<SearchHistory> __insertionAdapterOfSearchHistory;

  public SearchHistoryDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchHistory = new EntityInsertionAdapter<SearchHistory>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes with an existing row on a unique or primary key
        // replaces that row instead of failing the insert.
        return "INSERT OR REPLACE INTO `search_history` (`search_query`,`last_search_time`,`avatar`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchHistory value) {
        // Placeholder indexes 1 to 3 follow the column order in `createQuery`. Null strings bind
        // SQL NULL, and the primitive `lastSearchTime` is always bound directly.
        if (value.searchQuery == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.searchQuery);
        }
        stmt.bindLong(2, value.lastSearchTime);
        if (value.avatar == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.avatar);
        }
      }
    };
  }

  @Override
  public Completable insertSearch(final SearchHistory searchHistory) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // `setTransactionSuccessful` must run before `endTransaction` for the insert to commit. If
        // `insert` throws, the finally block ends the transaction without that mark, so it rolls
        // back and the error reaches the `Completable`'s subscriber.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSearchHistory.insert(searchHistory);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Flowable<List<SearchHistory>> getLastSearches() {
    final String _sql = "SELECT  * FROM search_history ORDER BY last_search_time DESC LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // `false` means the query runs outside a transaction. The table list makes the `Flowable` run
    // `call()` again whenever `search_history` changes, for example after `insertSearch`
    // completes.
    return RxRoom.createFlowable(__db, false, new String[]{"search_history"}, new Callable<List<SearchHistory>>() {
      @Override
      public List<SearchHistory> call() throws Exception {
        // Every emission opens a fresh cursor on the same statement. The finally block closes it
        // even when column lookup or row reading throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name once per emission, so the order of columns in `SELECT *`
          // does not matter. A missing column throws instead of returning -1.
          final int _cursorIndexOfSearchQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "search_query");
          final int _cursorIndexOfLastSearchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_search_time");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          // The list is presized to the cursor's row count, which the LIMIT keeps at 20 or fewer.
          final List<SearchHistory> _result = new ArrayList<SearchHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SearchHistory _item;
            final String _tmpSearchQuery;
            if (_cursor.isNull(_cursorIndexOfSearchQuery)) {
              _tmpSearchQuery = null;
            } else {
              _tmpSearchQuery = _cursor.getString(_cursorIndexOfSearchQuery);
            }
            final long _tmpLastSearchTime;
            _tmpLastSearchTime = _cursor.getLong(_cursorIndexOfLastSearchTime);
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            _item = new SearchHistory(_tmpSearchQuery,_tmpLastSearchTime,_tmpAvatar);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back only when this callable is garbage-collected, not when
        // the stream is cancelled.
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<SearchHistory>> getLastSearches(final String contains) {
    // The parameter is wrapped in `%` on both sides, so any stored query containing it matches;
    // for example, "cat" matches "concat". `%` or `_` inside `contains` act as wildcards. A null
    // argument makes the pattern NULL, so no row matches.
    final String _sql = "SELECT  * FROM search_history WHERE search_query LIKE '%' || ? || '%' ORDER BY last_search_time DESC LIMIT 20";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The argument is bound once, here, and every later re-query of this `Flowable` reuses the
    // same bound value.
    int _argIndex = 1;
    if (contains == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contains);
    }
    return RxRoom.createFlowable(__db, false, new String[]{"search_history"}, new Callable<List<SearchHistory>>() {
      @Override
      public List<SearchHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSearchQuery = CursorUtil.getColumnIndexOrThrow(_cursor, "search_query");
          final int _cursorIndexOfLastSearchTime = CursorUtil.getColumnIndexOrThrow(_cursor, "last_search_time");
          final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final List<SearchHistory> _result = new ArrayList<SearchHistory>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SearchHistory _item;
            final String _tmpSearchQuery;
            if (_cursor.isNull(_cursorIndexOfSearchQuery)) {
              _tmpSearchQuery = null;
            } else {
              _tmpSearchQuery = _cursor.getString(_cursorIndexOfSearchQuery);
            }
            final long _tmpLastSearchTime;
            _tmpLastSearchTime = _cursor.getLong(_cursorIndexOfLastSearchTime);
            final String _tmpAvatar;
            if (_cursor.isNull(_cursorIndexOfAvatar)) {
              _tmpAvatar = null;
            } else {
              _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
            }
            _item = new SearchHistory(_tmpSearchQuery,_tmpLastSearchTime,_tmpAvatar);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    // These entities use only built-in column types, so no type converters are listed.
    return Collections.emptyList();
  }
}
