/*
 * Describes one SQLite table through a version, a name, column definition strings and optional
 * primary keys, and builds SQL from that description. It can create the table, bulk-insert rows
 * from JSON, read rows into maps, and migrate columns by copying them through a suffixed table.
 * Column strings are parsed once and cached, so every builder uses the same column order. A copy
 * migration must run its steps in order: create the copy table, copy the rows, then drop the
 * original and rename the copy.
 */
package com.mivevex.fanapp.model;

import android.util.Pair;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import database.SqlDatabase.DbCursor;
import database.SqlDatabase.DbTransaction;

public class Schema {

    public static final BCLog LOG = BCLog.dataLog;

    public final int version;
    public final String tableName;
    public final String[] columnDefs;
    public final String[] primaryKeys;
    public String copySuffix = "__copy_migration";

    // cached parsed column specs
    public ColumnSpec[] columnSpecs;

    public Schema(int version, String tableName, String[] columnDefs, String[] primaryKeys) {
        this.version = version;
        this.tableName = tableName;
        this.columnDefs = columnDefs;
        this.primaryKeys = primaryKeys;
    }

    /**
     * Turns each cursor row into a map keyed by column name. Columns absent from the cursor are
     * left out, and SQL nulls become JSONObject.NULL. A null cursor yields an empty list.
     */
    public List<Map<String, Object>> readRows(DbCursor c) {
        List<Map<String, Object>> rows = new ArrayList<>(10);

        ColumnSpec[] specs = parseColumnSpecs();

        while (c != null && c.next()) {
            Map<String, Object> row = new HashMap<>();
            for (ColumnSpec spec : specs) {
                int index = c.getColumnIndex(spec.name);
                if (index != -1) {
                    Object obj = c.getObject(index);
                    row.put(spec.name, obj != null ? obj : JSONObject.NULL);
                }
            }

            rows.add(row);
        }

        return rows;
    }

    // ColumnSpec is static, so it does not need a Schema reference.

    public static class ColumnSpec {
        public final String name;
        public final String sourceColumn;
        public final String definition;

        public ColumnSpec(String name, String src, String def) {
            this.name = name;
            this.sourceColumn = src != null ? src : name;
            this.definition = def;
        }

        /**
         * Splits on the first run of whitespace. The left part is name or name/source, and the
         * rest is the SQL definition. For example, "title/album_title TEXT NOT NULL" gives name
         * title, source album_title and definition "TEXT NOT NULL". A string with no whitespace is
         * reported and then thrown.
         */
        public static ColumnSpec parse(String str) {
            String[] pieces = str.split("\\s+", 2);
            if (pieces.length < 2) {
                RuntimeException error = new RuntimeException("Invalid ColumnSpec: " + str);
                Platform.getConfiguration().reportError(error);
                throw error;
            }
            String[] nameAndSource = pieces[0].split("/");
            return new ColumnSpec(nameAndSource[0], nameAndSource.length > 1 ? nameAndSource[1] : null, pieces[1]);
        }
    }


    public String columnList() {
        StringBuilder b = new StringBuilder();
        ColumnSpec[] specs = parseColumnSpecs();
        boolean first = true;
        for (ColumnSpec spec : specs) {
            if (!first)
                b.append(",");
            else
                first = false;
            b.append("`");
            b.append(spec.name);
            b.append("`");
        }
        return b.toString();
    }

    /**
     * afterCreate runs in the same transaction right after the table exists, so overrides can
     * issue further SQL against it.
     */
    public void create(DbTransaction tx) {
        createTable(tx, "");
        afterCreate(tx);
    }

    public void afterCreate(DbTransaction tx) {
        // virtual; do nothing by default
    }

    public void createCopyTable(DbTransaction tx) {
        LOG.debug("creating copy-migration table:", tableName + copySuffix);
        createTable(tx, copySuffix);
    }

    /**
     * The suffix is empty for the real table and copySuffix for a migration copy. Primary key
     * names are appended unquoted. For example, columns "id INTEGER" and "title TEXT" with key id
     * give CREATE TABLE `t` (`id` INTEGER, `title` TEXT, PRIMARY KEY (id)).
     */
    public void createTable(DbTransaction tx, String tableNameSuffix) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE `");
        sb.append(tableName);
        sb.append(tableNameSuffix);
        sb.append("` (");

        ColumnSpec[] specs = parseColumnSpecs();
        boolean firstColumn = true;

        // append column definitions
        for (ColumnSpec spec : specs) {
            if (!firstColumn)
                sb.append(", ");
            else
                firstColumn = false;
            sb.append("`").append(spec.name).append("` ").append(spec.definition);
        }

        if (primaryKeys != null) {
            sb.append(", PRIMARY KEY (");
            boolean first = true;
            for (String k : primaryKeys) {
                if (!first)
                    sb.append(", ");
                else
                    first = false;
                sb.append(k);
            }

            sb.append(")");
        }

        sb.append(")");

        tx.execute(sb.toString());
    }

    /**
     * Changes the table's columns by copying its rows through an intermediate "copy" table.
     *
     * @param mapping a list of {FROM, TO} column name pairs (FROM is an expression)
     */
    public void copyMigrate(DbTransaction tx, List<Pair<String, String>> mapping) {
        // Rows can only be copied once the copy table exists, and the original may only be dropped
        // after its rows are copied. A copy table left from an earlier attempt must first be
        // removed with drop.
        createCopyTable(tx);
        copyRows(tx, mapping);
        finishCopyMigration(tx);
    }

    public void copyRows(DbTransaction tx, List<Pair<String, String>> mapping) {
        insertCopyRows(tx, mapping, tableName, tableName + copySuffix);
    }

    /**
     * Pairs each target column with a source name or expression, in list order. For example,
     * mapping (id,id) and (name || '', title) gives INSERT INTO `t__copy_migration` (`id`,
     * `title`) SELECT `id`, name || '' FROM `t`. A false execute result throws before anything is
     * dropped.
     */
    public void insertCopyRows(DbTransaction tx, List<Pair<String, String>> mapping, String fromTable, String toTable) {
        StringBuilder b = new StringBuilder();
        b.append("INSERT INTO `");
        b.append(toTable);
        b.append("` (");

        boolean first = true;
        for (Pair<String, String> pair : mapping) {
            // add the name of the "TO" column to the column list
            // that follows the INSERT INTO clause
            if (!first)
                b.append(", ");
            else
                first = false;
            b.append("`").append(pair.second).append("`");
        }

        b.append(") SELECT ");

        // print the expressions (or "FROM" names) in the SELECT clause
        first = true;
        for (Pair<String, String> pair : mapping) {
            if (!first)
                b.append(", ");
            else
                first = false;

            // if it's a "regular" column identifier, add backticks around it
            boolean quote = pair.first.matches("^\\w+$");
            if (quote)
                b.append("`");
            b.append(pair.first);
            if (quote)
                b.append("`");
        }

        b.append(" FROM `");
        b.append(fromTable);
        b.append("`");

        LOG.debug("executing copy-migration sql:", b.toString());
        if (!tx.execute(b.toString())) {
            throw new RuntimeException("copy-migration failed!");
        }
    }

    /**
     * Drops a copy table left over from an interrupted copy migration, so a new one can be made.
     */
    public void drop(DbTransaction tx) {
        tx.execute("DROP TABLE IF EXISTS `" + tableName + copySuffix + "`");
    }

    public void finishCopyMigration(DbTransaction tx) {
        // drop the original and rename the copy

        LOG.debug("finishing copy-migration (1):", "DROP TABLE `" + tableName + "`");
        // The drop comes first because the copy cannot take the table's name while the original
        // still holds it.
        tx.execute("DROP TABLE `" + tableName + "`");

        LOG.debug("finishing copy-migration (2):", "ALTER TABLE `" + tableName + copySuffix + "` RENAME TO `" + tableName + "`");
        tx.execute("ALTER TABLE `" + tableName + copySuffix + "` RENAME TO `" + tableName + "`");
    }

    /**
     * Parsing happens lazily and is synchronized, so concurrent callers share one cached array. If
     * a parse throws, the cache stays unset and the next call parses again.
     */
    synchronized public ColumnSpec[] parseColumnSpecs() {
        if (columnSpecs != null)
            return columnSpecs;

        ColumnSpec[] newSpecs = new ColumnSpec[columnDefs.length];
        for (int i = 0, n = columnDefs.length; i < n; i++) {
            BCLog.dataLog.verbose("for table: " + tableName + ", parsing ColumnSpec: " + columnDefs[i]);
            newSpecs[i] = ColumnSpec.parse(columnDefs[i]);
        }

        columnSpecs = newSpecs;
        return columnSpecs;
    }

    /**
     * Each batch becomes one INSERT ... SELECT ?, ... UNION SELECT ?, ... statement, with one
     * bound parameter per column per row. Because UNION removes duplicates, identical rows in a
     * batch collapse into one. replace selects OR REPLACE; otherwise OR IGNORE skips conflicting
     * rows. A null or empty array returns true at once, and a failed batch returns false, leaving
     * earlier batches applied.
     */
    synchronized public boolean insertFromJson(DbTransaction tx, JSONArray array, boolean replace) throws JSONException {
        if (array == null || array.length() == 0) {
            LOG.debug("insertFromJSON: skipping missing or empty array");
            return true;
        }

        // 999 is SQLite's default limit on bound parameters per statement.
        final int MigrationParams = 999;
        // every column takes one parameter per row
        final int rowParams = columnDefs.length;

        // limit the number of parameters passed to sqlite, and therefore number of rows per call
        int batchSize = 500;
        // The batch size is the smallest of 500, 999 divided by the column count, and the array
        // length. With 12 columns, floor(999/12) is 83, so 200 items go in batches of 83, 83 and
        // 34.
        batchSize = Math.min(batchSize, (int) Math.floor(MigrationParams / (double) rowParams));
        batchSize = Math.min(batchSize, array.length());

        LOG.info("Inserting", array.length(), "items to", tableName, "(batch size", batchSize, "), raw json:\n", array.toString());

        StringBuilder valuesSql = new StringBuilder();
        ColumnSpec[] specs = parseColumnSpecs();
        boolean firstColumn = true;
        for (ColumnSpec spec : specs) {
            if (!firstColumn)
                valuesSql.append(",");
            else
                firstColumn = false;

            valuesSql.append("`").append(spec.name).append("`");
        }

        StringBuilder batchSql = new StringBuilder();
        List<Object> parameters = new ArrayList<>(MigrationParams);

        // j counts rows in the current batch and resets after each execute, so column aliases
        // appear only on each batch's first SELECT.
        for (int i = 0, j = 0, n = array.length(); i < n; i++) {
            if (j != 0)
                batchSql.append(" UNION ");

            batchSql.append("SELECT ");

            JSONObject json = array.getJSONObject(i);
            firstColumn = true;
            for (ColumnSpec spec : specs) {
                if (!firstColumn)
                    batchSql.append(", ");
                else
                    firstColumn = false;

                batchSql.append("?");

                // on the first row, specify the column mapping
                if (j == 0)
                    batchSql.append(" AS `").append(spec.name).append("`");

                // isNull is true both for an absent key and for a JSON null, so either case binds
                // SQL null.
                if (json.isNull(spec.sourceColumn)) {
                    parameters.add(null);
                } else {
                    parameters.add(json.opt(spec.sourceColumn));
                }
            }

            // keep collecting rows until the batch is full or the array ends
            if (++j < batchSize && i < n - 1)
                continue;

            // execute a batch of params
            String sql = "INSERT "
                    + (replace ? "OR REPLACE" : "OR IGNORE")
                    + " INTO " + tableName + " (" + valuesSql + ") " + batchSql;
            LOG.debug("Inserting batch ending row #", i + 1, ", query:", sql);

            // The last array row triggers execution even when the batch is not full, so a short
            // final batch is still written.
            if (!tx.execute(sql, parameters.toArray())) {
                LOG.debug("insertFromJSON update failure, bailing after batch");
                return false;
            }

            parameters.clear();
            batchSql.setLength(0);
            j = 0;
        }

        return true;
    }

    /**
     * The base version always throws MigrationFailureException, so existing rows survive an
     * incompatible version change only if a subclass overrides this method.
     */
    public void onIncompatibleChange(DbTransaction tx, int oldVersion) {
        // schemas with column changes should override onIncompatibleChange to do column copy
        // migrations.
        throw new MigrationFailureException("incompatible schema change");
    }

    public static class MigrationFailureException extends RuntimeException {
        public MigrationFailureException(String message) {
            super(message);
        }
    }

    /**
     * Looks the name up in sqlite_master. The parameter shadows the field, so any table can be
     * checked, not just this schema's.
     */
    public boolean tableExists(DbTransaction tx, String tableName) {
        try (DbCursor check = tx.query(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new Object[]{tableName})) {
            return check != null && check.next();
        }
    }

    /**
     * A limitRows of zero or less means no LIMIT. A non-blank extraQueryClause is placed before
     * it with a leading space.
     */
    public void dumpTable(DbTransaction tx, long limitRows, String extraQueryClause) {
        // utility function to dump out contents of a table, purely for debugging
        ColumnSpec[] specs = parseColumnSpecs();

        // For example, limitRows 20 with clause "WHERE id > 5" queries SELECT * FROM t WHERE id >
        // 5 LIMIT 20.
        String limitClause;
        if (limitRows > 0)
            limitClause = " LIMIT " + limitRows;
        else
            limitClause = "";

        if (extraQueryClause != null && !extraQueryClause.isEmpty())
            extraQueryClause = " " + extraQueryClause;
        else
            extraQueryClause = "";

        try (DbCursor c = tx.query("SELECT * FROM " + tableName + extraQueryClause + limitClause)) {
            LOG.debug("dump of table", tableName, "with columns", columnList(), "\n");

            StringBuilder dump = new StringBuilder("");
            int rows = 0;

            // The buffer is logged and replaced once it passes 1000 characters, which keeps each
            // log call bounded.
            for (; c != null && c.next(); rows++) {
                if (dump.length() > 1000) {
                    LOG.debug(dump.toString());
                    dump = new StringBuilder();
                }

                StringBuilder row = new StringBuilder();
                row.append("row: ");
                // Values are read by position, one per parsed column, so this relies on the SELECT
                // * column order matching columnDefs.
                for (int i = 0, n = specs.length; i < n; i++) {
                    row.append(c.getDisplayValue(i)).append(", ");
                }

                dump.append(row).append("\n");
            }

            LOG.debug(dump.toString() + "(" + rows + " rows)");
        }
    }
}
