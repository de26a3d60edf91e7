/*
 * Implements the Room database declared by LogDatabase. It builds the SQLite open helper, whose
 * callback creates, validates and reports the opening of the steps and trip tables at schema
 * version 3. It also creates one DAO implementation of each kind the first time that DAO is
 * requested. The invalidation tracker watches the same two tables, so writes through the DAOs can
 * notify observers. Type converters, auto-migration specs and auto-migrations are all empty.
 */
package jp.gr.java_conf.kino.walkroid.db;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.AuxDao;
import dao.AuxDao_Impl;
import dao.StepsDao;
import dao.StepsDao_Impl;
import dao.TripDao;
import dao.TripDao_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LogDatabase_Impl extends LogDatabase {
  /**
   * Volatile, so a DAO written under the lock in its getter is seen fully built by threads that
   * read the field without locking.
   */
  public volatile StepsDao_Impl _stepsDao;

  public volatile TripDao_Impl _tripDao;

  public volatile AuxDao_Impl _auxDao;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Version 3 is the schema version handed to the open helper; the identity and legacy hashes
    // after the delegate are what Room checks against the row stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Rows get an autoincremented _id; every other column is a NOT NULL integer, matching the
        // column map that onValidateSchema expects.
        db.execSQL("CREATE TABLE IF NOT EXISTS `steps_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `year` INTEGER NOT NULL, `month` INTEGER NOT NULL, `date` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `walk_time` INTEGER NOT NULL)");
        // tripNo is the primary key without AUTOINCREMENT, unlike the _id of steps_table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `trip_table` (`tripNo` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `period` INTEGER NOT NULL, PRIMARY KEY(`tripNo`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in the single row with id 42; INSERT OR REPLACE keeps that one
        // row, and the value must equal the identity hash given to RoomOpenHelper or the identity
        // check on open fails.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3e7d00bbd6e6934e7ffc5df4add129de')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the two entity tables are dropped; room_master_table stays and is rewritten when
        // createAllTables runs.
        db.execSQL("DROP TABLE IF EXISTS `steps_table`");
        db.execSQL("DROP TABLE IF EXISTS `trip_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // the callbacks define no work for this event
            mCallbacks.get(_i).getClass();
          }
        }
      }

      @Override
      public void onCreate() {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // the callbacks define no work for this event
            mCallbacks.get(_i).getClass();
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Keeps the opened database as the current one, then sets up the invalidation tracker on
        // it before any registered callback is told of the open.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes any FTS content-sync triggers that Room created, before migrations run.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate() {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          final SupportSQLiteDatabase db) {
        // Expected steps_table: _id has primary-key position 1, each other column 0 (not in the
        // key), and all six are INTEGER, not null and without a default.
        final HashMap<String, TableInfo.Column> _columnsStepsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsStepsTable.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStepsTable.put("year", new TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStepsTable.put("month", new TableInfo.Column("month", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStepsTable.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStepsTable.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStepsTable.put("walk_time", new TableInfo.Column("walk_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStepsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStepsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStepsTable = new TableInfo("steps_table", _columnsStepsTable, _foreignKeysStepsTable, _indicesStepsTable);
        final TableInfo _existingStepsTable = TableInfo.read(db, "steps_table");
        // TableInfo equality compares columns, foreign keys and indices read from SQLite, so a
        // changed type, nullability or extra column gives a failed result whose message shows both
        // the expected and found shapes.
        if (!_infoStepsTable.equals(_existingStepsTable)) {
          return new RoomOpenHelper.ValidationResult(false, "steps_table(jp.gr.java_conf.kino.walkroid.model.DailySteps).\n"
                  + " Expected:\n" + _infoStepsTable + "\n"
                  + " Found:\n" + _existingStepsTable);
        }
        // trip_table is checked only once steps_table matches; its key column tripNo has position
        // 1.
        final HashMap<String, TableInfo.Column> _columnsTripTable = new HashMap<String, TableInfo.Column>(3);
        _columnsTripTable.put("tripNo", new TableInfo.Column("tripNo", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripTable.put("steps", new TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTripTable.put("period", new TableInfo.Column("period", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTripTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTripTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTripTable = new TableInfo("trip_table", _columnsTripTable, _foreignKeysTripTable, _indicesTripTable);
        final TableInfo _existingTripTable = TableInfo.read(db, "trip_table");
        if (!_infoTripTable.equals(_existingTripTable)) {
          return new RoomOpenHelper.ValidationResult(false, "trip_table(jp.gr.java_conf.kino.walkroid.model.Trip).\n"
                  + " Expected:\n" + _infoTripTable + "\n"
                  + " Found:\n" + _existingTripTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3e7d00bbd6e6934e7ffc5df4add129de", "d54b09dc1b43169ef0f824a9f2be467c");
    final Context _context = config.context;
    final String _name = config.name;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    // A null config.name gives an in-memory database instead of a file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openCallback, false);
    // The helper comes from the configuration's factory; the callback above runs only when that
    // helper first opens the database.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    // With no FTS shadow tables or views, the tracker watches just steps_table and trip_table and
    // reports writes to them to observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "steps_table","trip_table");
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO is registered with an empty list, meaning none needs a type converter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(StepsDao.class, Collections.emptyList());
    _typeConvertersMap.put(TripDao.class, Collections.emptyList());
    // reading the static field makes sure AuxDao_Impl is initialized
    final int _companion = AuxDao_Impl.companion;
    _typeConvertersMap.put(AuxDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // An empty set, like the empty list from getAutoMigrations, so upgrades use no auto-migration.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final List<Migration> getAutoMigrations() {
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public final StepsDao getStepsDao() {
    // Double-checked locking: the unlocked read returns an existing DAO quickly, and the second
    // null check under the lock stops two threads that both saw null from building two instances.
    if (_stepsDao != null) {
      return _stepsDao;
    } else {
      synchronized(this) {
        if(_stepsDao == null) {
          _stepsDao = new StepsDao_Impl(this);
        }
        return _stepsDao;
      }
    }
  }

  @Override
  public final TripDao getTripDao() {
    // Same double-checked pattern as getStepsDao, keeping one TripDao_Impl per database.
    if (_tripDao != null) {
      return _tripDao;
    } else {
      synchronized(this) {
        if(_tripDao == null) {
          _tripDao = new TripDao_Impl(this);
        }
        return _tripDao;
      }
    }
  }

  @Override
  public final AuxDao getAuxDao() {
    // Same pattern again, for the single AuxDao_Impl.
    if (_auxDao != null) {
      return _auxDao;
    } else {
      synchronized(this) {
        if(_auxDao == null) {
          _auxDao = new AuxDao_Impl(this);
        }
        return _auxDao;
      }
    }
  }
}
