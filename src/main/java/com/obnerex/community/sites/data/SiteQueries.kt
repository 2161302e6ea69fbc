/*
 * Queries over a single SiteEntity table of community sites. Both selects listen on the table
 * name, and activate notifies that name, so live queries re-run after a site is activated. The
 * schema is at version 1 and migrate does nothing.
 */
package com.obnerex.community.sites.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

data class SiteEntity(val id: Long, val url: String, val communityType: String, val isActive: Boolean)

/** The queries of the SiteEntity table, in the form SQLDelight generates. */
class SiteQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * LIMIT 1 returns one row; activate leaves at most one site with isActive = 1.
     */
    fun selectActive(): Query<SiteEntity> =
        Query(SELECT_ACTIVE, arrayOf(TABLE), driver, FILE, "selectActive", "$SELECT WHERE isActive = 1 LIMIT 1", ::map)

    fun selectAll(): Query<SiteEntity> = Query(SELECT_ALL, arrayOf(TABLE), driver, FILE, "selectAll", "$SELECT ORDER BY id", ::map)

    /** Makes the site of [url] the only active one, adding it when it is new. */
    fun activate(url: String, communityType: String) {
        transaction {
            // Clearing every flag first, in the same transaction, means the upsert below leaves
            // exactly one active row, and no reader sees zero or two.
            driver.execute(DEACTIVATE, "UPDATE SiteEntity SET isActive = 0", 0)
            // A new URL is inserted as active. An existing URL keeps its id and gets the new
            // community type, so activating the same URL twice adds no duplicate row.
            driver.execute(
                UPSERT,
                "INSERT INTO SiteEntity(url, communityType, isActive) VALUES (?, ?, 1) " +
                    "ON CONFLICT(url) DO UPDATE SET communityType = excluded.communityType, isActive = 1",
                2
            ) {
                bindString(0, url)
                bindString(1, communityType)
            }
        }
        // Notifies after the transaction, using the table name, so both select queries that listen
        // on it re-run.
        notifyQueries(UPSERT) { emit -> emit(TABLE) }
    }

    /**
     * Columns are read by position, in the order SELECT lists them; isActive is stored as 0 or 1.
     */
    private fun map(cursor: SqlCursor) = SiteEntity(
        id = cursor.getLong(0)!!,
        url = cursor.getString(1)!!,
        communityType = cursor.getString(2)!!,
        isActive = cursor.getLong(3)!! == 1L,
    )

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version = 1L

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(
                null,
                "CREATE TABLE SiteEntity (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE, " +
                    "communityType TEXT NOT NULL, isActive INTEGER NOT NULL DEFAULT 0)",
                0
            )
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion
        ): QueryResult.Value<Unit> = QueryResult.Unit
    }

    private companion object {
        const val TABLE = "SiteEntity"
        const val FILE = "Site.sq"
        const val SELECT = "SELECT id, url, communityType, isActive FROM SiteEntity"
        const val SELECT_ACTIVE = 1
        const val SELECT_ALL = 2
        const val DEACTIVATE = 3
        const val UPSERT = 4
    }
}
