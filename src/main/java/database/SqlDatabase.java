/*
 * Puts the platform Database's handle-and-transaction API behind small callback types.
 * transaction() and read() each run a callback with a DbTransaction over the platform handle, and
 * transaction() also passes a DbSession through which the callback can mark the transaction
 * failed. DbTransaction chooses between the platform's argument-free and argument-taking calls
 * depending on whether any args were passed, and wraps query results in a DbCursor that the caller
 * closes.
 */
package database;

import platform.Database;

/**
 * The model's view of the platform database: reads and transactions run callbacks against a
 * DbTransaction, and queries hand back DbCursors. Statements take their values as "?" arguments.
 */
public class SqlDatabase {

    private final Database database;

    public SqlDatabase(Database database) {
        this.database = database;
    }

    /**
     * Runs the callback in one transaction, which commits unless the callback fails the session
     * or throws.
     */
    public void transaction(final TransactionCallback callback) {
        database.runTransaction(new Database.TransactionBlock() {
            @Override
            public void run(Database.Handle handle, Database.Transaction transaction) {
                DbSession session = new DbSession(transaction);
                // A RuntimeException from the callback first flags the platform transaction as
                // failed through the session, then goes on to the caller; the callback interface
                // declares no checked exceptions, and an Error is not caught here.
                try {
                    callback.onTransaction(new DbTransaction(handle), session);
                } catch (RuntimeException e) {
                    session.fail();
                    throw e;
                }
            }
        });
    }

    /**
     * No DbSession is created for a read, so the callback has no way here to mark anything failed.
     */
    public void read(final QueryCallback callback) {
        database.runQuery(new Database.ReadBlock() {
            @Override
            public void run(Database.Handle handle) {
                callback.onQuery(new DbTransaction(handle));
            }
        });
    }

    public interface TransactionCallback {
        void onTransaction(DbTransaction tx, DbSession session);
    }

    public interface QueryCallback {
        void onQuery(DbTransaction tx);
    }

    /**
     * The transaction's outcome: fail() rolls back everything written in it.
     */
    public static class DbSession {
        private final Database.Transaction transaction;
        /**
         * This mirrors the flag passed to the platform, so later code in the same callback can
         * check whether an earlier step already failed the session.
         */
        private boolean failed;

        DbSession(Database.Transaction transaction) {
            this.transaction = transaction;
        }

        public void fail() {
            failed = true;
            transaction.setFailed(true);
        }

        public boolean isFailed() {
            return failed;
        }
    }

    public static class DbTransaction {
        private final Database.Handle handle;

        DbTransaction(Database.Handle handle) {
            this.handle = handle;
        }

        /**
         * False when the statement fails.
         */
        public boolean execute(String sql, Object... args) {
            // With no arguments the statement goes to executeSimple; with any arguments it goes to
            // execute together with the values for its "?" placeholders.
            return args == null || args.length == 0 ? handle.executeSimple(sql) : handle.execute(sql, args);
        }

        /**
         * Null when the query fails.
         */
        public DbCursor query(String sql, Object... args) {
            Database.Results results = args == null || args.length == 0 ? handle.queryAll(sql) : handle.query(sql, args);
            // A null from the platform stays null rather than becoming an empty cursor, so callers
            // check for it before reading, and close only a non-null cursor.
            return results != null ? new DbCursor(results) : null;
        }
    }

    /**
     * Being AutoCloseable lets callers use try-with-resources, which closes the platform Results
     * on every exit path.
     */
    public static class DbCursor implements AutoCloseable {
        private final Database.Results results;

        DbCursor(Database.Results results) {
            this.results = results;
        }

        public boolean next() {
            return results.next();
        }

        public int getColumnIndex(String column) {
            return results.getColumnIndex(column);
        }

        public Object getObject(int column) {
            return results.getValueAt(column);
        }

        /** The value as text for logs; SQL NULL shows as "null". */
        public String getDisplayValue(int column) {
            return String.valueOf(results.getValueAt(column));
        }

        public int getInt(int column) {
            return results.getIntAt(column);
        }

        public int getInt(String column) {
            return results.getIntByName(column);
        }

        public long getLong(int column) {
            return results.getLongAt(column);
        }

        public long getLong(String column) {
            return results.getLongByName(column);
        }

        public float getFloat(int column) {
            return results.getFloatAt(column);
        }

        public float getFloat(String column) {
            return results.getFloatByName(column);
        }

        public String getString(int column) {
            return results.getStringAt(column);
        }

        public String getString(String column) {
            return results.getStringByName(column);
        }

        public Long getNullableLong(int column) {
            return results.getLongOrNullAt(column);
        }

        public Long getNullableLong(String column) {
            return results.getLongOrNullByName(column);
        }

        public Integer getNullableInt(int column) {
            return results.getIntegerOrNullAt(column);
        }

        public Integer getNullableInt(String column) {
            // Unlike the other getters that take a name, this one resolves the column index first
            // and then reads by position.
            return results.getIntegerOrNullAt(results.getColumnIndex(column));
        }

        @Override
        public void close() {
            results.close();
        }
    }
}
