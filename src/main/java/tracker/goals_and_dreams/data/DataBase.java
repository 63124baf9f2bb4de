/*
 * A SQLiteOpenHelper for the goals.db database, which defines six tables and the SQL used to read
 * and write them. onCreate and onUpgrade both run createDB, whose statements all use CREATE TABLE
 * IF NOT EXISTS, so an upgrade only adds tables that are missing and never changes existing
 * columns or data. Each method works on an SQLiteDatabase supplied by the caller. Read methods
 * return raw Cursors that the caller moves through and closes. Goals and results are linked by
 * their code columns (results.code_goal to goals.code), not by _id. Most statements place values
 * inside single-quoted literals, with free text passed through pro; the constants methods use
 * bound parameters instead.
 */
package tracker.goals_and_dreams.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DataBase extends SQLiteOpenHelper implements BaseColumns {

    //Версия базы
    private static final int DB_version = 12;

    //Название БД
    private static final String DB_name = "goals.db";

    //Таблицы
    private static final String DB_goals = "goals";
    private static final String DB_results = "results";
    private static final String DB_constants = "constants";
    private static final String DB_like_action = "like_action";
    private static final String DB_activity_days = "activity_days";
    private static final String DB_subscription = "subscriptions";

    public DataBase(Context context) {
        super(context, DB_name, null, DB_version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing tables are left untouched, so a column added to a CREATE statement never
        // reaches tables that already exist.
        createDB(db);
    }

    /**
     * pro replaces every straight double quote and single quote with ’ so the text can sit inside
     * a single-quoted SQL literal. A null input throws inside the try, and null is returned
     * unchanged.
     */
    private String pro(String val){
        try {
            val = val.replaceAll("\"", "’").replaceAll("'", "’");
        } catch (Exception e) {
        }
        return val;
    }

    private void createDB(SQLiteDatabase db) {
        //Таблица GOALS
        String goals = DB_goals + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code INT, " +
                "name VARCHAR(250), " +
                "description VARCHAR(250), " +
                "date_create INT, " +
                "date_from INT, " +
                "date_to INT, " +
                "date_control INT, " +
                "countable_type INT, " +
                "countable_period VARCHAR(250), " +
                "countable_value VARCHAR(250), " +
                "countable_value_all VARCHAR(250), " +
                "countable_unit VARCHAR(250), " +
                "image VARCHAR(250), " +
                "is_archive INT, " +
                "is_ready INT, " +
                "sort INT" +
                ");";
        // The IF NOT EXISTS clauses make createDB safe to repeat on every create or upgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + goals);

        //Таблица RESULTS
        String results = DB_results + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code INT, " +
                "code_goal INT, " +
                "comment VARCHAR(250), " +
                "image VARCHAR(250), " +
                "date INT, " +
                "time INT, " +
                "value VARCHAR(250)" +
                ");";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + results);

        //Таблица констант
        String constants = DB_constants + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code VARCHAR(250)," +
                "text TEXT" +
                ");";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + constants);

        //Таблица лайков
        String like = DB_like_action + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code INT" +
                ");";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + like);

        //Таблица активных дней
        String activity = DB_activity_days + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date INT" +
                ");";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + activity);

        //Таблица подписок
        String subscriptions = DB_subscription + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dateCreate INT, " +
                "dateCheck INT, " +
                "dateUpdate INT, " +
                "dateAlert INT, " +
                "subEnd INT" +
                ");";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + subscriptions);
    }

    //Чтение таблицы GOAL
    public Cursor readGoal(SQLiteDatabase db, int code) {
        // A code of 0 or less selects every goal; the rows are always ordered by sort.
        String sql = "SELECT * FROM " + DB_goals;
        if (code > 0) {
            sql = sql + " WHERE code='" + code + "'";
        }
        sql = sql + " ORDER BY sort ASC";
        return db.rawQuery(sql, null);
    }

    public Cursor readGoalActive(SQLiteDatabase db, int code, int is_archive) {
        // The archive filter always applies; the code filter is added only when the code is
        // positive.
        String sql = "SELECT * FROM " + DB_goals + " WHERE is_archive=" + is_archive;
        if (code > 0) {
            sql = sql + " AND code='" + code + "'";
        }
        sql = sql + " ORDER BY sort ASC";
        return db.rawQuery(sql, null);
    }

    public void insertGoal(SQLiteDatabase db, int code, String name, String description, int dateCreate, int dateFrom, int dateTo, int date_control,
                           String image,
                           int countableType, String countablePeriod, String countableValue, String countableValueAll, String countableUnit,
                           int isArchive, int isReady, int sort) {
        // Integer arguments are written as quoted literals and stored under each column's declared
        // type; only name, description and the three countable text fields go through pro.
        String sql = "INSERT INTO " + DB_goals + " (code, name, description, date_create, date_from, date_to, date_control, countable_type, " +
                "countable_period, countable_value, countable_value_all, countable_unit, image, is_archive, is_ready, sort)" +
                " VALUES ('" + code + "', '" + pro(name) + "', '"
                + pro(description) + "', '"
                + dateCreate + "', '"
                + dateFrom + "', '"
                + dateTo + "', '"
                + date_control + "', '"
                + countableType + "', '"
                + countablePeriod + "', '"
                + pro(countableValue) + "', '"
                + pro(countableValueAll) + "', '"
                + pro(countableUnit) + "', '"
                + image + "', '"
                + isArchive + "', '"
                + isReady + "', '"
                + sort + "')";
        db.execSQL(sql);
    }

    public void updateGoal(SQLiteDatabase db, int code, String name, String description, int dateFrom, int dateTo, int date_control,
                           String image, int countableType, String countablePeriod, String countableValue, String countableValueAll,
                           String countableUnit, int isArchive, int isReady) {
        // A null image leaves the image column unchanged, while an empty string overwrites it.
        String strPhoto = "";
        if (image != null) {
            strPhoto = ", image='" + image + "'";
        }
        String sql = "UPDATE " + DB_goals + " SET name='" + pro(name) + "', description='" +
                pro(description) + "', date_from='" +
                dateFrom + "', date_to='" +
                dateTo + "', date_control='" +
                date_control + "'"
                + strPhoto
                + ", countable_type='" + countableType + "', countable_period='" +
                countablePeriod + "', countable_value='" +
                pro(countableValue) + "', countable_value_all='" +
                pro(countableValueAll) + "', countable_unit='" +
                pro(countableUnit) + "', is_archive='" +
                isArchive + "', is_ready='" +
                isReady + "'" +
                " WHERE code='" + code + "'";
        db.execSQL(sql);
    }

    public void updateGoalReady(SQLiteDatabase db, int code) {
        // This sets is_ready to 1; no method here sets it back to 0.
        String sql = "UPDATE " + DB_goals + " SET is_ready='1' WHERE code='" + code + "'";
        db.execSQL(sql);
    }

    public void sortGoal(SQLiteDatabase db, int code, int sort) {
        String sql = "UPDATE " + DB_goals + " SET sort='" + sort + "' WHERE code='" + code + "'";
        db.execSQL(sql);
    }

    public void deleteGoal(SQLiteDatabase db, int code) {
        // The goal's results are deleted before the goal row itself.
        String sql = "DELETE FROM " + DB_results + " WHERE code_goal='" + code + "'";
        db.execSQL(sql);
        sql = "DELETE FROM " + DB_goals + " WHERE code='" + code + "'";
        db.execSQL(sql);
    }

    public void trushGoals(SQLiteDatabase db) {
        // Removes every goal row but leaves the results table as it is.
        db.delete(DB_goals, null, null);
    }

    //Таблица RESULTS
    public void insertResult(SQLiteDatabase db, int code, int codeGoal, String comment, int date, int time,
                             String value, String image) {
        // The comment and value go through pro; the image name is written as given.
        String sql = "INSERT INTO " + DB_results + " (code, code_goal, comment, image, date, time, value) " +
                "VALUES ('" + code + "', '" +
                codeGoal + "', '" +
                pro(comment) + "', '" +
                image + "', '" +
                date + "', '" +
                time + "', '" +
                pro(value) + "'" +
                ")";
        db.execSQL(sql);
    }

    public void updateResult(SQLiteDatabase db, int code, String comment, int date, int time,
                             String value, String image) {
        // Same null rule as updateGoal: Result.saveData passes null when the photo was not
        // changed, so the stored image name is kept.
        String strPhoto = "";
        if (image != null) {
            strPhoto = ", image='" + image + "'";
        }
        String sql = "UPDATE " + DB_results + " SET comment='" + pro(comment) + "', " +
                "date='" + date + "', " +
                "time='" + time + "', " +
                "value='" + pro(value) + "'" + strPhoto +
                " WHERE code='" + code + "'";
        db.execSQL(sql);
    }

    public void deleteResult(SQLiteDatabase db, int code) {
        // Every row with this result code is deleted.
        String sql = "DELETE FROM " + DB_results + " WHERE code='" + code + "'";
        db.execSQL(sql);
    }

    public Cursor readResult(SQLiteDatabase db, int code) {
        // A code of 0 or less returns every result, in no defined order.
        String sql = "SELECT * FROM " + DB_results;
        if (code > 0) {
            sql = sql + " WHERE code='" + code + "'";
        }
        return db.rawQuery(sql, null);
    }

    public Cursor readResultList(SQLiteDatabase db, int code_goal) {
        String sql = "SELECT * FROM " + DB_results;
        // A goal code of 0 or less returns all results. Newest rows, by date and then time, come
        // first; Result relies on this both for the first row and for its full scan to find the
        // highest code.
        if (code_goal > 0) {
            sql = sql + " WHERE code_goal='" + code_goal + "'";
        }
        sql = sql + " ORDER BY date DESC, time DESC";
        return db.rawQuery(sql, null);
    }

    public void trushResults(SQLiteDatabase db) {
        db.delete(DB_results, null, null);
    }

    //Чтение таблицы CONSTANTS
    public Cursor getConstant(SQLiteDatabase db, String code) {
        String sql = "SELECT text FROM " + DB_constants + " WHERE code=?";
        // This bound-parameter query returns only the text column of rows whose code matches.
        return db.rawQuery(sql, new String[]{String.valueOf(code)});
    }

    public void setConstant(SQLiteDatabase db, String code, String text) {
        // Deleting before inserting keeps at most one row per constant code, so the last value set
        // wins.
        String sql = "DELETE FROM " + DB_constants + " WHERE code=?";
        db.execSQL(sql, new Object[]{String.valueOf(code)});
        sql = "INSERT INTO " + DB_constants + " (code, text) VALUES (?, ?)";
        db.execSQL(sql, new Object[]{String.valueOf(code), String.valueOf(text)});
    }

    //Таблица активных дней
    public Cursor checkActiveDay(SQLiteDatabase db, int day) {
        // DISTINCT collapses repeated rows, since addActiveDay inserts without checking; a day of
        // 0 or less lists every stored day.
        String sql = "SELECT DISTINCT(date) FROM " + DB_activity_days;
        if (day > 0) {
            sql = sql + " WHERE date='" + day + "'";
        }
        return db.rawQuery(sql, null);
    }

    public void addActiveDay(SQLiteDatabase db, int day) {
        String sql = "INSERT INTO " + DB_activity_days + " (date) VALUES ('" + day + "')";
        db.execSQL(sql);
    }

    public void clearActiveDay(SQLiteDatabase db) {
        db.delete(DB_activity_days, null, null);
    }

    //Like
    public Cursor checkLike(SQLiteDatabase db) {
        String sql = "SELECT * FROM " + DB_like_action;
        return db.rawQuery(sql, null);
    }

    public void addLike(SQLiteDatabase db, int code, int date) {
        // The table is cleared first, so it holds at most one row, containing only the latest
        // code.
        db.delete(DB_like_action, null, null);
        String sql = "INSERT INTO " + DB_like_action + " (code) VALUES ('" + code + "')";
        db.execSQL(sql);
    }

    public void clearSubscription(SQLiteDatabase db) {
        db.delete(DB_subscription, null, null);
    }

    public Cursor getSubscription(SQLiteDatabase db) {
        String sql = "SELECT * FROM " + DB_subscription;
        return db.rawQuery(sql, null);
    }

    public void addSubscription(SQLiteDatabase db, int dateCreate, int dateCheck, int dateUpdate, int dateAlert, int subEnd) {
        //Удаляем подписку, если есть
        clearSubscription(db);
        //Добавляем подписку
        String sql = "INSERT INTO " + DB_subscription + " (dateCreate, dateCheck, dateUpdate, dateAlert, subEnd) VALUES ('" +
                dateCreate + "', '" +
                dateCheck + "', '" +
                dateUpdate + "', '" +
                dateAlert + "', '" +
                subEnd + "')";
        db.execSQL(sql);
    }

    public void upSubscriptionDateCheck(SQLiteDatabase db, int dateCheck) {
        //Обновляем дату проверки
        String sql = "UPDATE " + DB_subscription + " SET dateCheck='" + dateCheck + "'";
        db.execSQL(sql);
    }

    public void upSubscriptionDateCheckAndAlert(SQLiteDatabase db, int dateCheck, int dateAlert) {
        //Обновляем дату проверки и дату уведомления
        String sql = "UPDATE " + DB_subscription + " SET dateCheck='" + dateCheck + "', dateAlert='" + dateAlert + "'";
        db.execSQL(sql);
    }
}
