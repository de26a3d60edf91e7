/*
 * Declares the abstract Room database that hands out the steps, trip and aux DAOs; INSTANCE is a
 * volatile slot for one shared instance, and Companion has no members.
 */
package jp.gr.java_conf.kino.walkroid.db;

import androidx.room.RoomDatabase;

import dao.AuxDao;
import dao.StepsDao;
import dao.TripDao;

public abstract class LogDatabase extends RoomDatabase {
    public abstract StepsDao getStepsDao();
    public abstract TripDao getTripDao();
    public abstract AuxDao getAuxDao();

    public static volatile LogDatabase INSTANCE;
    public static final LogDatabase.Companion Companion = new LogDatabase.Companion();

    public static final class Companion {}
}
