/*
 * Renames the SYSTEM column of the AO_E5C20A_EXTRACTIONS table to SYS_DEFINED when Active Objects
 * asks for the model version, while upgrade does nothing. getModelVersion calls into a
 * transaction, the private changeSystemColumn chooses SQL from the reported dialect, and
 * hasSQLResult runs each statement. Each branch renames only if the old column is found, so a
 * second run changes nothing. A dialect matching none of the five names is left as it is.
 */
package co.uk.dralavan.compliance.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@Named("onStartDBMod")
public class OnStartDBModComponent implements ActiveObjectsUpgradeTask {
    /**
     * Imported from the host application; supplies the transactional connection the rename runs
     * on.
     */
    @ComponentImport
    private final TransactionalExecutorFactory transactionalExecutorFactory;
    /**
     * Imported from the host; only its dialect name is read.
     */
    @ComponentImport
    private final SystemInformationService systemInformationService;

    @Inject
    public OnStartDBModComponent(SystemInformationService systemInformationService, TransactionalExecutorFactory transactionalExecutorFactory) {
        this.systemInformationService = systemInformationService;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
    }

    /**
     * Returns true only when the statement yields a result set with at least one row. An ALTER
     * yields an update count, so those calls return false and serve only to execute it.
     */
    private boolean hasSQLResult(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            boolean hasResultSet = statement.execute(connection.nativeSQL(sql));
            if (hasResultSet) {
                ResultSet resultSet = statement.getResultSet();
                return resultSet.next();
            } else {
                return false;
            }
        }
    }

    private void changeSystemColumn() {
        // The callback gets a connection within a transaction and returns null since no value is
        // needed.
        this.transactionalExecutorFactory.create().execute(connection -> {
            try {
                this.changeSystemColumn(connection);
            } catch (SQLException e) {
                // An SQL error fails the upgrade, so the schema is not left with the old column as
                // if it had been renamed.
                throw new IllegalStateException("Could not rename the SYSTEM column of AO_E5C20A_EXTRACTIONS", e);
            }
            return null;
        });
    }

    // Renames the legacy SYSTEM column of the extractions table to SYS_DEFINED, per database dialect
    private void changeSystemColumn(Connection connection) throws SQLException {
        // Dialects are matched by substring in a fixed order, and the first match wins.
        String dialect = systemInformationService.getDatabaseInfo().getDialect();
        if (dialect.contains("PostgreSQL")) {
            String checkForColumnSQL = "SELECT column_name FROM information_schema.columns WHERE table_name='AO_E5C20A_EXTRACTIONS' and column_name='SYSTEM';";
            // Double quotes keep the upper-case names, which PostgreSQL would otherwise fold to
            // lower case.
            String modColumnSQL = "ALTER TABLE \"AO_E5C20A_EXTRACTIONS\" RENAME COLUMN \"SYSTEM\" TO \"SYS_DEFINED\";";

            // No row means the column is already renamed or absent, so the ALTER is skipped.
            boolean columnNeedsRenaming = this.hasSQLResult(connection, checkForColumnSQL);
            if (columnNeedsRenaming) {
                this.hasSQLResult(connection, modColumnSQL);
            }
        } else if (dialect.contains("H2")) {
            String checkForColumnSQL = "SELECT column_name FROM information_schema.columns WHERE table_name='AO_E5C20A_EXTRACTIONS' and column_name='SYSTEM';";
            String modColumnSQL = "ALTER TABLE \"AO_E5C20A_EXTRACTIONS\" RENAME COLUMN \"SYSTEM\" TO \"SYS_DEFINED\";";

            boolean columnNeedsRenaming = this.hasSQLResult(connection, checkForColumnSQL);
            if (columnNeedsRenaming) {
                this.hasSQLResult(connection, modColumnSQL);
            }
        } else if (dialect.contains("Oracle")) {
            String checkForColumnSQL = "select column_name as found from user_tab_cols where table_name = 'AO_E5C20A_EXTRACTIONS' and column_name = 'SYSTEM'";
            String modColumnSQL = "alter table AO_E5C20A_EXTRACTIONS rename column SYSTEM TO SYS_DEFINED;";

            boolean columnNeedsRenaming = this.hasSQLResult(connection, checkForColumnSQL);
            if (columnNeedsRenaming) {
                this.hasSQLResult(connection, modColumnSQL);
            }
        } else if (dialect.contains("SQLServer")) {
            // SQL Server checks and renames in one batch through sp_rename, so no separate query
            // is needed and the returned false is ignored.
            String checkForColumnSQL = "IF EXISTS(SELECT * FROM sys.columns WHERE Name = N'SYSTEM' AND OBJECT_ID = OBJECT_ID(N'AO_E5C20A_EXTRACTIONS'))\n        BEGIN\n        EXEC sp_rename 'AO_E5C20A_EXTRACTIONS.SYSTEM', 'SYS_DEFINED', 'COLUMN';\n        END";
            this.hasSQLResult(connection, checkForColumnSQL);
        } else if (dialect.contains("MySQL")) {
            String checkForColumnSQL = "SELECT * FROM information_schema.COLUMNS WHERE TABLE_NAME = 'AO_E5C20A_EXTRACTIONS' AND COLUMN_NAME = 'SYSTEM'";
            // MySQL's CHANGE COLUMN needs the full column definition, so the type and NOT NULL are
            // restated with the new name.
            String modColumnSQL = "ALTER TABLE `AO_E5C20A_EXTRACTIONS` CHANGE COLUMN `SYSTEM` `SYS_DEFINED` BOOLEAN NOT NULL;";

            boolean columnNeedsRenaming = this.hasSQLResult(connection, checkForColumnSQL);
            if (columnNeedsRenaming) {
                this.hasSQLResult(connection, modColumnSQL);
            }
        }
    }

    @Override
    public ModelVersion getModelVersion() {
        // The rename runs each time the version is requested; an SQL failure surfaces from here as
        // IllegalStateException.
        this.changeSystemColumn();
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects activeObjects) {
    }
}
