package platform;

/**
 * The platform's SQL database: reads and transactions run as blocks against a handle.
 */
public interface Database {

    void runQuery(ReadBlock block);

    void runTransaction(TransactionBlock block);

    interface ReadBlock {
        void run(Handle handle);
    }

    interface TransactionBlock {
        void run(Handle handle, Transaction transaction);
    }

    /**
     * A transaction commits unless setFailed(true) was called.
     */
    interface Transaction {
        void setFailed(boolean failed);
    }

    interface Handle {
        /** Null when the query fails. */
        Results query(String command, Object... args);

        Results queryAll(String command);

        /** False when the statement fails. */
        boolean execute(String command, Object... args);

        boolean executeSimple(String command);
    }

    interface Results {
        boolean next();

        Object getValueAt(int column);

        int getColumnIndex(String column);

        int getIntAt(int column);

        int getIntByName(String column);

        float getFloatAt(int column);

        float getFloatByName(String column);

        long getLongAt(int column);

        long getLongByName(String column);

        Long getLongOrNullAt(int column);

        Long getLongOrNullByName(String column);

        Integer getIntegerOrNullAt(int column);

        String getStringAt(int column);

        String getStringByName(String column);

        void close();
    }
}
