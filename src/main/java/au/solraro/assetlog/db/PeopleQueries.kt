/*
 * Holds the SQL for the people table and for the asset_owners links between assets and people.
 * Reads come back as lazy, re-runnable Query objects, and writes run at once. Each read comes as a
 * pair: a generic overload that reads cursor columns by position into any mapper, and an overload
 * that passes that mapper a row class constructor. Every read except ownerLink skips rows whose
 * deleted_at is set, and the link reads also skip rows with removed_at set, so deletion and
 * removal are updates rather than DELETEs. Each write runs through the driver and then calls
 * notifyQueries with the table it changed, which re-runs any live Query whose listener is
 * registered on that table name.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies transactions and notifyQueries. The one driver passed in serves every
 * statement here and the inner query classes, which reach it through the enclosing instance.
 */
public class PeopleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column positions 0 to 9 follow the SELECT list in PersonByIdQuery. The !! reads cover columns
   * the mapper types as non-null, so a NULL there throws a NullPointerException during mapping
   * instead of reaching the mapper. There is no row when the id is unknown or its deleted_at is
   * set.
   */
  public fun <T : Any> personById(id: String, mapper: (
    String,
    String,
    String?,
    String?,
    String?,
    String?,
    String,
    String,
    String,
    String?,
  ) -> T): Query<T> = PersonByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * The row id is named id_ so it does not shadow the id parameter. The lambda passes the ten
   * columns into People in SELECT order, so the two lists must stay aligned.
   */
  public fun personById(id: String): Query<People> = personById(id) { id_, name, phone, email,
      notes, member_id, created_at, updated_at, updated_hlc, deleted_at ->
    People(
      id_,
      name,
      phone,
      email,
      notes,
      member_id,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * This uses the plain Query factory because there is no parameter to bind, and it listens on
   * people only. Rows sort by name ignoring case, then by created_at, so 'alice' comes before
   * 'Bob', and two people both named 'Sam' stay in creation order.
   */
  public fun <T : Any> allPeople(mapper: (
    String,
    String,
    String?,
    String?,
    String?,
    String?,
    String,
    String,
    String,
    String?,
  ) -> T): Query<T> = Query(950154836, arrayOf("people"), driver, "People.sq", "allPeople",
      """
  |SELECT people.id, people.name, people.phone, people.email, people.notes, people.member_id, people.created_at, people.updated_at, people.updated_hlc, people.deleted_at FROM people WHERE deleted_at IS NULL ORDER BY name COLLATE NOCASE, created_at
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  public fun allPeople(): Query<People> = allPeople { id, name, phone, email, notes, member_id,
      created_at, updated_at, updated_hlc, deleted_at ->
    People(
      id,
      name,
      phone,
      email,
      notes,
      member_id,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * This looks a link up by id alone, without checking removed_at or deleted_at, so unlike the
   * other link reads it also returns removed and tombstoned links. share_bp is read with getLong
   * and may be null.
   */
  public fun <T : Any> ownerLink(id: String, mapper: (
    String,
    String,
    String,
    String?,
    String,
    String,
    String,
    String?,
    Long?,
  ) -> T): Query<T> = OwnerLinkQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  public fun ownerLink(id: String): Query<Asset_owners> = ownerLink(id) { id_, asset_id, person_id,
      removed_at, created_at, updated_at, updated_hlc, deleted_at, share_bp ->
    Asset_owners(
      id_,
      asset_id,
      person_id,
      removed_at,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      share_bp
    )
  }

  /**
   * This returns the people currently owning the asset, with that link's share_bp added as column
   * 10. A row drops out when its link is removed or tombstoned, or when its person is tombstoned.
   */
  public fun <T : Any> ownersOf(asset_id: String, mapper: (
    String,
    String,
    String?,
    String?,
    String?,
    String?,
    String,
    String,
    String,
    String?,
    Long?,
  ) -> T): Query<T> = OwnersOfQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getLong(10)
    )
  }

  /**
   * OwnersOf holds the People columns plus share_bp because each row joins a person with one link.
   */
  public fun ownersOf(asset_id: String): Query<OwnersOf> = ownersOf(asset_id) { id, name, phone,
      email, notes, member_id, created_at, updated_at, updated_hlc, deleted_at, share_bp ->
    OwnersOf(
      id,
      name,
      phone,
      email,
      notes,
      member_id,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      share_bp
    )
  }

  /**
   * This lists every active asset-person pair with its share, across all assets. The inner joins
   * drop a link whose person or asset is tombstoned or missing. Registering on all three tables
   * means a write that notifies any of them re-runs this query.
   */
  public fun <T : Any> currentLinks(mapper: (
    String,
    String,
    Long?,
  ) -> T): Query<T> = Query(188408956, arrayOf("asset_owners", "people", "assets"), driver,
      "People.sq", "currentLinks",
      """
  |SELECT o.asset_id, o.person_id, o.share_bp FROM asset_owners o
  |JOIN people p ON p.id = o.person_id
  |JOIN assets a ON a.id = o.asset_id
  |WHERE o.removed_at IS NULL AND o.deleted_at IS NULL AND p.deleted_at IS NULL AND a.deleted_at IS NULL
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)
    )
  }

  public fun currentLinks(): Query<CurrentLinks> = currentLinks { asset_id, person_id, share_bp ->
    CurrentLinks(
      asset_id,
      person_id,
      share_bp
    )
  }

  /**
   * This reads asset_owners alone, with no join, so a person's links still appear here after the
   * asset they point to is tombstoned. Only the link's own removed_at and deleted_at filter rows.
   */
  public fun <T : Any> linksForPerson(person_id: String, mapper: (
    String,
    String,
    String,
    String?,
    String,
    String,
    String,
    String?,
    Long?,
  ) -> T): Query<T> = LinksForPersonQuery(person_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  /**
   * person_id_ avoids shadowing the person_id parameter of this function.
   */
  public fun linksForPerson(person_id: String): Query<Asset_owners> = linksForPerson(person_id) {
      id, asset_id, person_id_, removed_at, created_at, updated_at, updated_hlc, deleted_at,
      share_bp ->
    Asset_owners(
      id,
      asset_id,
      person_id_,
      removed_at,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      share_bp
    )
  }

  /**
   * This mirrors linksForPerson, keyed by asset_id. Because people is not joined, links to a
   * tombstoned person are still returned here even though ownersOf hides them.
   */
  public fun <T : Any> linksForAsset(asset_id: String, mapper: (
    String,
    String,
    String,
    String?,
    String,
    String,
    String,
    String?,
    Long?,
  ) -> T): Query<T> = LinksForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)
    )
  }

  public fun linksForAsset(asset_id: String): Query<Asset_owners> = linksForAsset(asset_id) { id,
      asset_id_, person_id, removed_at, created_at, updated_at, updated_hlc, deleted_at, share_bp ->
    Asset_owners(
      id,
      asset_id_,
      person_id,
      removed_at,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at,
      share_bp
    )
  }

  /**
   * deleted_at is left out of the column list, so its starting value comes from the table
   * definition. The people reads show the new row only while that value is NULL.
   */
  public fun insertPerson(
    id: String,
    name: String,
    phone: String?,
    email: String?,
    notes: String?,
    member_id: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    // The same integer identifies this statement to the driver and to notifyQueries. The trailing
    // 9 is the parameter count and must equal the number of ? placeholders.
    val result = driver.execute(-608282070,
        """
    |INSERT INTO people(id, name, phone, email, notes, member_id, created_at, updated_at, updated_hlc)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 9) {
          // Bind indexes are zero-based and follow the column list. Nullable values such as phone
          // go through bindString and are stored as SQL NULL when null.
          bindString(0, id)
          bindString(1, name)
          bindString(2, phone)
          bindString(3, email)
          bindString(4, notes)
          bindString(5, member_id)
          bindString(6, created_at)
          bindString(7, updated_at)
          bindString(8, updated_hlc)
        }
    // This runs after the insert so that re-run queries see the new row. Only queries listening on
    // people are notified: personById, allPeople, ownersOf and currentLinks.
    notifyQueries(-608282070) { emit ->
      emit("people")
    }
    return result
  }

  public fun updatePerson(
    name: String,
    phone: String?,
    email: String?,
    notes: String?,
    member_id: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Every editable field is overwritten, so callers must pass the current values of fields they
    // leave unchanged, and a null phone, email, notes or member_id clears that column. id is bound
    // last because its placeholder follows the seven SET placeholders. created_at and deleted_at
    // are not touched.
    val result = driver.execute(1992361018,
        """UPDATE people SET name = ?, phone = ?, email = ?, notes = ?, member_id = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""",
        8) {
          bindString(0, name)
          bindString(1, phone)
          bindString(2, email)
          bindString(3, notes)
          bindString(4, member_id)
          bindString(5, updated_at)
          bindString(6, updated_hlc)
          bindString(7, id)
        }
    notifyQueries(1992361018) { emit ->
      emit("people")
    }
    return result
  }

  /**
   * A person is marked deleted by setting deleted_at, and the row is kept. Passing null clears the
   * mark and makes the person visible again to the people reads. asset_owners rows are not
   * changed, so linksForPerson and linksForAsset keep returning that person's links.
   */
  public fun tombstonePerson(
    deleted_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(549944462,
        """UPDATE people SET deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          bindString(0, deleted_at)
          bindString(1, updated_at)
          bindString(2, updated_hlc)
          bindString(3, id)
        }
    // Only people is notified, but ownersOf and currentLinks also listen on people, so they drop
    // the tombstoned owner as well.
    notifyQueries(549944462) { emit ->
      emit("people")
    }
    return result
  }

  /**
   * removed_at and deleted_at are not in the column list. share_bp is nullable and is bound with
   * bindLong, which stores NULL for a null value.
   */
  public fun insertOwner(
    id: String,
    asset_id: String,
    person_id: String,
    share_bp: Long?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    val result = driver.execute(1919649086,
        """
    |INSERT INTO asset_owners(id, asset_id, person_id, share_bp, created_at, updated_at, updated_hlc) VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, asset_id)
          bindString(2, person_id)
          bindLong(3, share_bp)
          bindString(4, created_at)
          bindString(5, updated_at)
          bindString(6, updated_hlc)
        }
    // Only asset_owners is notified. ownerLink, ownersOf, currentLinks, linksForPerson and
    // linksForAsset all listen on it.
    notifyQueries(1919649086) { emit ->
      emit("asset_owners")
    }
    return result
  }

  /**
   * The same statement sets the share and clears removed_at, so setting a share on a removed link
   * makes it current again. deleted_at is left alone, so a tombstoned link stays hidden from the
   * filtered reads.
   */
  public fun setOwnerShare(
    share_bp: Long?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(535315378,
        """UPDATE asset_owners SET removed_at = NULL, share_bp = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""",
        4) {
          bindLong(0, share_bp)
          bindString(1, updated_at)
          bindString(2, updated_hlc)
          bindString(3, id)
        }
    notifyQueries(535315378) { emit ->
      emit("asset_owners")
    }
    return result
  }

  /**
   * A timestamp ends the link for ownersOf, currentLinks, linksForPerson and linksForAsset, and
   * null restores it. share_bp is kept, so a restored link comes back with its old share.
   */
  public fun setOwnerRemoved(
    removed_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1920375949,
        """UPDATE asset_owners SET removed_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""",
        4) {
          bindString(0, removed_at)
          bindString(1, updated_at)
          bindString(2, updated_hlc)
          bindString(3, id)
        }
    notifyQueries(-1920375949) { emit ->
      emit("asset_owners")
    }
    return result
  }

  /**
   * The id is stored and bound again on each execute, so a re-run after a people notification
   * reads the same person.
   */
  private inner class PersonByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on people ties this query to the notifyQueries calls in insertPerson,
     * updatePerson and tombstonePerson.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("people", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("people", listener = listener)
    }

    /**
     * The deleted_at filter makes a tombstoned person give an empty result, so the deleted_at
     * passed to the mapper from this query is always null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-641599869,
        """
    |SELECT people.id, people.name, people.phone, people.email, people.notes, people.member_id, people.created_at, people.updated_at, people.updated_hlc, people.deleted_at FROM people WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "People.sq:personById"
  }

  private inner class OwnerLinkQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This listens on asset_owners, the only table it reads, so any of the three link writes
     * re-runs it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("asset_owners", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("asset_owners", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1498849297,
        """SELECT asset_owners.id, asset_owners.asset_id, asset_owners.person_id, asset_owners.removed_at, asset_owners.created_at, asset_owners.updated_at, asset_owners.updated_hlc, asset_owners.deleted_at, asset_owners.share_bp FROM asset_owners WHERE id = ?""",
        mapper, 1) {
          bindString(0, id)
        }

    override fun toString(): String = "People.sq:ownerLink"
  }

  private inner class OwnersOfQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This listens on both joined tables, because a change to a person's name or deleted_at
     * changes the result just as a link change does.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("people", "asset_owners", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("people", "asset_owners", listener = listener)
    }

    /**
     * Rows are ordered as in allPeople: by name ignoring case, then by created_at. Because
     * p.deleted_at is filtered, the deleted_at passed to the mapper is always null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(186933971,
        """
    |SELECT p.id, p.name, p.phone, p.email, p.notes, p.member_id, p.created_at, p.updated_at, p.updated_hlc, p.deleted_at, o.share_bp FROM asset_owners o JOIN people p ON p.id = o.person_id
    |WHERE o.asset_id = ? AND o.removed_at IS NULL AND o.deleted_at IS NULL AND p.deleted_at IS NULL
    |ORDER BY p.name COLLATE NOCASE, p.created_at
    """.trimMargin(), mapper, 1) {
          bindString(0, asset_id)
        }

    override fun toString(): String = "People.sq:ownersOf"
  }

  private inner class LinksForPersonQuery<out T : Any>(
    public val person_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("asset_owners", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("asset_owners", listener = listener)
    }

    /**
     * The removed_at and deleted_at filters mean the mapper always receives null for those two
     * arguments from this query.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1834415743,
        """SELECT asset_owners.id, asset_owners.asset_id, asset_owners.person_id, asset_owners.removed_at, asset_owners.created_at, asset_owners.updated_at, asset_owners.updated_hlc, asset_owners.deleted_at, asset_owners.share_bp FROM asset_owners WHERE person_id = ? AND removed_at IS NULL AND deleted_at IS NULL""",
        mapper, 1) {
          bindString(0, person_id)
        }

    override fun toString(): String = "People.sq:linksForPerson"
  }

  private inner class LinksForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("asset_owners", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("asset_owners", listener = listener)
    }

    /**
     * As with linksForPerson, the filters make the removed_at and deleted_at arguments always
     * null, and the query lists links of one asset in whatever order the database returns them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2005600068,
        """SELECT asset_owners.id, asset_owners.asset_id, asset_owners.person_id, asset_owners.removed_at, asset_owners.created_at, asset_owners.updated_at, asset_owners.updated_hlc, asset_owners.deleted_at, asset_owners.share_bp FROM asset_owners WHERE asset_id = ? AND removed_at IS NULL AND deleted_at IS NULL""",
        mapper, 1) {
          bindString(0, asset_id)
        }

    override fun toString(): String = "People.sq:linksForAsset"
  }
}
