package database;

/**
 * Base of the app/db table classes, which hold a Schema and static data methods.
 */
public abstract class BaseTable {

    /** The current time in whole seconds, as the tables store dates. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
