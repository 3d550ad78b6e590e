// Stand-in host: owns the H2 database behind ActiveObjects and the SAL transaction services. All of
// them share one JDBC transaction per thread: nested calls join the outer one, the outermost call
// commits, and an exception rolls back and is rethrown.
package host.ao;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import net.java.ao.RawEntity;
import org.h2.jdbcx.JdbcConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AoDatabase implements AutoCloseable {
    private static final String VERSION_TABLE = "AO_MODEL_VERSION";

    /** Work done with the thread's transactional connection. */
    public interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }

    private final JdbcConnectionPool pool;
    private final ThreadLocal<Connection> current = new ThreadLocal<>();
    private final Set<String> nonKeywords = ConcurrentHashMap.newKeySet();
    private final H2ActiveObjects activeObjects = new H2ActiveObjects(this);
    private final TransactionTemplate transactionTemplate = new AoTransactionTemplate(this);
    private final TransactionalExecutorFactory transactionalExecutorFactory = new AoTransactionalExecutorFactory(this);

    /**
     * @param jdbcUrl an H2 URL, e.g. jdbc:h2:mem:compliance;DB_CLOSE_DELAY=-1 or jdbc:h2:file:/path/db.
     *                H2 does not close it when the JVM exits: the host's stop closes it.
     */
    public AoDatabase(String jdbcUrl) {
        pool = JdbcConnectionPool.create(jdbcUrl + ";DB_CLOSE_ON_EXIT=FALSE", "sa", "");
        pool.setMaxConnections(100);
    }

    public H2ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    public TransactionTemplate getTransactionTemplate() {
        return transactionTemplate;
    }

    public TransactionalExecutorFactory getTransactionalExecutorFactory() {
        return transactionalExecutorFactory;
    }

    /**
     * Brings the schema up to date at start: runs the upgrade tasks whose model version is above the
     * stored one, in version order, then creates or alters the tables of all entities and stores the
     * highest version. A fresh database has version 0.
     */
    public void start(Collection<Class<? extends RawEntity<?>>> entities, Collection<? extends ActiveObjectsUpgradeTask> upgradeTasks) {
        entities.forEach(activeObjects::info);
        Map<ActiveObjectsUpgradeTask, ModelVersion> versions = new LinkedHashMap<>();
        upgradeTasks.forEach(task -> versions.put(task, task.getModelVersion()));
        ModelVersion stored = storedVersion();
        ModelVersion highest = stored;
        List<ActiveObjectsUpgradeTask> pending = new ArrayList<>();
        for (Map.Entry<ActiveObjectsUpgradeTask, ModelVersion> entry : versions.entrySet()) {
            if (entry.getValue().compareTo(stored) > 0) {
                pending.add(entry.getKey());
            }
            highest = entry.getValue().compareTo(highest) > 0 ? entry.getValue() : highest;
        }
        pending.sort(Comparator.comparing(versions::get));
        for (ActiveObjectsUpgradeTask task : pending) {
            inTransaction(connection -> {
                ModelVersion now = storedVersion();
                task.upgrade(now, activeObjects);
                storeVersion(versions.get(task).compareTo(now) > 0 ? versions.get(task) : now);
                return null;
            });
        }
        for (Class<? extends RawEntity<?>> entity : entities) {
            activeObjects.migrate(entity);
        }
        storeVersion(highest);
    }

    private ModelVersion storedVersion() {
        return inTransaction(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS \"" + VERSION_TABLE + "\" (\"VERSION\" VARCHAR(64) NOT NULL)");
                try (ResultSet rows = statement.executeQuery("SELECT \"VERSION\" FROM \"" + VERSION_TABLE + "\"")) {
                    return ModelVersion.valueOf(rows.next() ? rows.getString(1) : "0");
                }
            }
        });
    }

    private void storeVersion(ModelVersion version) {
        inTransaction(connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM \"" + VERSION_TABLE + "\"");
            }
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO \"" + VERSION_TABLE + "\" (\"VERSION\") VALUES (?)")) {
                insert.setString(1, version.toString());
                insert.executeUpdate();
            }
            return null;
        });
    }

    /** Runs the work in the thread's transaction, starting one (and committing it) when there is none. */
    public <T> T inTransaction(SqlWork<T> work) {
        Connection joined = current.get();
        if (joined != null) {
            return run(work, joined);
        }
        try (Connection connection = pool.getConnection()) {
            connection.setAutoCommit(false);
            applyNonKeywords(connection);
            try (Statement statement = connection.createStatement()) {
                statement.execute("SET LOCK_TIMEOUT 10000");
            }
            current.set(connection);
            try {
                T result = run(work, connection);
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                current.remove();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Database error: " + e.getMessage(), e);
        }
    }

    private static <T> T run(SqlWork<T> work, Connection connection) {
        try {
            return work.run(connection);
        } catch (SQLException e) {
            throw new IllegalStateException("Database error: " + e.getMessage(), e);
        }
    }

    /** Column names that are H2 keywords (USER, VALUE...) become plain identifiers, as the plugin writes them unquoted. */
    void addNonKeywords(Set<String> names) {
        if (nonKeywords.addAll(names) && current.get() != null) {
            run(connection -> {
                applyNonKeywords(connection);
                return null;
            }, current.get());
        }
    }

    private void applyNonKeywords(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("SET NON_KEYWORDS " + String.join(", ", nonKeywords));
        }
    }

    /** Lets go of the connections only, leaving the database to the others that use it. */
    public void dispose() {
        pool.dispose();
    }

    /** Closes the database (SHUTDOWN), so a file database can be opened again and a memory one is dropped. */
    @Override
    public void close() {
        try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new IllegalStateException("Database error: " + e.getMessage(), e);
        } finally {
            pool.dispose();
        }
    }
}
