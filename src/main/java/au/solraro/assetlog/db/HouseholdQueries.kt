/*
 * Wraps an SQL database holding a device's keys, one household record, its versioned shared keys,
 * invites and members, as typed reads and writes. Each read exists in two forms: one takes a
 * mapper over the raw columns, and the other fills the matching row class. Reads return lazy Query
 * objects that listen on a named table. Every write runs its statement through the driver and then
 * notifies that same table name, so listening queries re-run and see the new rows.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * All statements go through the driver passed here; TransacterImpl supplies notifyQueries and
 * transaction support around these calls.
 */
class HouseholdQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up one device key by exact name; no match yields no row. The `!!` on every column means
   * a NULL stored in any of them throws while mapping instead of reaching the mapper.
   */
  public fun <T : Any> deviceKey(name: String, mapper: (
    name: String,
    private_key: ByteArray,
    public_key: ByteArray,
  ) -> T): Query<T> = DeviceKeyQuery(name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!,
      cursor.getBytes(2)!!
    )
  }

  /**
   * The lambda parameter is called name_ so it does not shadow the name argument used for the
   * lookup.
   */
  public fun deviceKey(name: String): Query<Device_keys> = deviceKey(name) { name_, private_key,
      public_key ->
    Device_keys(
      name_,
      private_key,
      public_key
    )
  }

  /**
   * LIMIT 1 caps the result at one row, and an empty table yields none. Only id is asserted
   * non-null; the other six columns pass through as nullable, so a household row can exist before
   * any joining details are filled in.
   */
  public fun <T : Any> current(mapper: (
    id: String,
    member_id: String?,
    invite_id: String?,
    inviter_device_id: String?,
    inviter_sign_key: ByteArray?,
    inviter_agree_key: ByteArray?,
    joined_at: String?,
  ) -> T): Query<T> = Query(1_565_353_483, arrayOf("household"), driver, "Household.sq",
      "current",
      "SELECT household.id, household.member_id, household.invite_id, household.inviter_device_id, household.inviter_sign_key, household.inviter_agree_key, household.joined_at FROM household LIMIT 1"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getBytes(4),
      cursor.getBytes(5),
      cursor.getString(6)
    )
  }

  public fun current(): Query<Household> = current { id, member_id, invite_id, inviter_device_id,
      inviter_sign_key, inviter_agree_key, joined_at ->
    Household(
      id,
      member_id,
      invite_id,
      inviter_device_id,
      inviter_sign_key,
      inviter_agree_key,
      joined_at
    )
  }

  /**
   * Returns every shared key in ascending version order, e.g. versions 1, 2, 3.
   */
  public fun <T : Any> keys(mapper: (
    version: Long,
    key: ByteArray,
    created_at: String,
  ) -> T): Query<T> = Query(-1_444_307_294, arrayOf("household_keys"), driver, "Household.sq",
      "keys",
      "SELECT household_keys.version, household_keys.key, household_keys.created_at FROM household_keys ORDER BY version"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun keys(): Query<Household_keys> = keys { version, key, created_at ->
    Household_keys(
      version,
      key,
      created_at
    )
  }

  /**
   * Returns only the key bytes for one version; a version with no row gives an empty result, not
   * an error.
   */
  public fun keyByVersion(version: Long): Query<ByteArray> = KeyByVersionQuery(version) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Uses the same columns as keys but sorts descending and keeps one row, so with versions 1, 2
   * and 3 it returns version 3.
   */
  public fun <T : Any> latestKey(mapper: (
    version: Long,
    key: ByteArray,
    created_at: String,
  ) -> T): Query<T> = Query(-1_396_612_758, arrayOf("household_keys"), driver, "Household.sq",
      "latestKey",
      "SELECT household_keys.version, household_keys.key, household_keys.created_at FROM household_keys ORDER BY version DESC LIMIT 1"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun latestKey(): Query<Household_keys> = latestKey { version, key, created_at ->
    Household_keys(
      version,
      key,
      created_at
    )
  }

  /**
   * A single invite by id. used_at is the only nullable column, so an invite that has not been
   * used maps with used_at = null.
   */
  public fun <T : Any> inviteById(id: String, mapper: (
    id: String,
    secret: ByteArray,
    created_at: String,
    expires_at: String,
    used_at: String?,
  ) -> T): Query<T> = InviteByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)
    )
  }

  public fun inviteById(id: String): Query<Household_invites> = inviteById(id) { id_, secret,
      created_at, expires_at, used_at ->
    Household_invites(
      id_,
      secret,
      created_at,
      expires_at,
      used_at
    )
  }

  /**
   * Filters on id and also on deleted_at IS NULL, so a soft-deleted member reads as absent even
   * though its row still exists.
   */
  public fun <T : Any> member(id: String, mapper: (
    id: String,
    member_id: String,
    name: String,
    sign_key: String,
    agree_key: String,
    added_by: String?,
    removed_at: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = MemberQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  public fun member(id: String): Query<Household_members> = member(id) { id_, member_id, name,
      sign_key, agree_key, added_by, removed_at, created_at, updated_at, updated_hlc, deleted_at ->
    Household_members(
      id_,
      member_id,
      name,
      sign_key,
      agree_key,
      added_by,
      removed_at,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * Lists members whose deleted_at is NULL, oldest created_at first. Rows with removed_at set are
   * not filtered out, so members marked by removeMember still appear here.
   */
  public fun <T : Any> members(mapper: (
    id: String,
    member_id: String,
    name: String,
    sign_key: String,
    agree_key: String,
    added_by: String?,
    removed_at: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
    deleted_at: String?,
  ) -> T): Query<T> = Query(1_387_295_147, arrayOf("household_members"), driver, "Household.sq",
      "members",
      "SELECT household_members.id, household_members.member_id, household_members.name, household_members.sign_key, household_members.agree_key, household_members.added_by, household_members.removed_at, household_members.created_at, household_members.updated_at, household_members.updated_hlc, household_members.deleted_at FROM household_members WHERE deleted_at IS NULL ORDER BY created_at"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  public fun members(): Query<Household_members> = members { id, member_id, name, sign_key,
      agree_key, added_by, removed_at, created_at, updated_at, updated_hlc, deleted_at ->
    Household_members(
      id,
      member_id,
      name,
      sign_key,
      agree_key,
      added_by,
      removed_at,
      created_at,
      updated_at,
      updated_hlc,
      deleted_at
    )
  }

  /**
   * A plain INSERT with no conflict clause, so any constraint the table enforces on a duplicate
   * name is reported by the driver as an error.
   */
  public fun putDeviceKey(
    name: String,
    private_key: ByteArray,
    public_key: ByteArray,
  ): QueryResult<Long> {
    // The trailing 3 is the number of bound parameters and must match the placeholders in the
    // statement.
    val result = driver.execute(1_312_993_416,
        """INSERT INTO device_keys(name, private_key, public_key) VALUES (?, ?, ?)""", 3) {
          // Post-incrementing from 0 binds the values in placeholder order: name at 0, private_key
          // at 1, public_key at 2.
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindBytes(parameterIndex++, private_key)
          bindBytes(parameterIndex++, public_key)
        }
    // Runs after the write so listeners re-query data that already includes the change. The
    // emitted name must equal the table that the queries listen on, or they miss the update.
    notifyQueries(1_312_993_416) { emit ->
      emit("device_keys")
    }
    return result
  }

  /**
   * INSERT OR REPLACE means a row that conflicts with an existing one overwrites it instead of
   * failing. A null argument stores NULL in that column.
   */
  public fun putHousehold(
    id: String,
    member_id: String?,
    invite_id: String?,
    inviter_device_id: String?,
    inviter_sign_key: ByteArray?,
    inviter_agree_key: ByteArray?,
    joined_at: String?,
  ): QueryResult<Long> {
    // trimMargin strips the leading whitespace and the | margin, leaving a two-line statement that
    // the driver receives unchanged.
    val result = driver.execute(-1_972_863_938,
        """INSERT OR REPLACE INTO household(id, member_id, invite_id, inviter_device_id, inviter_sign_key, inviter_agree_key, joined_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, member_id)
          bindString(parameterIndex++, invite_id)
          bindString(parameterIndex++, inviter_device_id)
          bindBytes(parameterIndex++, inviter_sign_key)
          bindBytes(parameterIndex++, inviter_agree_key)
          bindString(parameterIndex++, joined_at)
        }
    notifyQueries(-1_972_863_938) { emit ->
      emit("household")
    }
    return result
  }

  /**
   * Deletes all household rows with no filter; the current query then returns nothing.
   */
  public fun clearHousehold(): QueryResult<Long> {
    val result = driver.execute(1_546_865_472, """DELETE FROM household""", 0)
    notifyQueries(1_546_865_472) { emit ->
      emit("household")
    }
    return result
  }

  /**
   * Removes every stored shared key, so keys, latestKey and keyByVersion all come back empty
   * afterwards.
   */
  public fun clearKeys(): QueryResult<Long> {
    val result = driver.execute(-862_636_557, """DELETE FROM household_keys""", 0)
    notifyQueries(-862_636_557) { emit ->
      emit("household_keys")
    }
    return result
  }

  /**
   * version is nullable and is bound with bindLong as NULL when absent. With OR IGNORE, a row that
   * breaks a table constraint is skipped silently instead of raising an error.
   */
  public fun putKey(
    version: Long?,
    key: ByteArray,
    created_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(-547_134_978,
        """INSERT OR IGNORE INTO household_keys(version, key, created_at) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, version)
          bindBytes(parameterIndex++, key)
          bindString(parameterIndex++, created_at)
        }
    notifyQueries(-547_134_978) { emit ->
      emit("household_keys")
    }
    return result
  }

  /**
   * used_at is not set here, so a newly inserted invite reads with used_at = null until useInvite
   * runs.
   */
  public fun putInvite(
    id: String,
    secret: ByteArray,
    created_at: String,
    expires_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(-346_172_662,
        """INSERT INTO household_invites(id, secret, created_at, expires_at) VALUES (?, ?, ?, ?)""",
        4) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindBytes(parameterIndex++, secret)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, expires_at)
        }
    notifyQueries(-346_172_662) { emit ->
      emit("household_invites")
    }
    return result
  }

  /**
   * Passing null clears used_at again. An id with no matching row changes nothing and raises no
   * error.
   */
  public fun useInvite(used_at: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-411_817_086,
        """UPDATE household_invites SET used_at = ? WHERE id = ?""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, used_at)
          bindString(parameterIndex++, id)
        }
    notifyQueries(-411_817_086) { emit ->
      emit("household_invites")
    }
    return result
  }

  /**
   * removed_at and deleted_at are absent from the column list, so both start as NULL and the new
   * member is visible to member and members.
   */
  public fun insertMember(
    id: String,
    member_id: String,
    name: String,
    sign_key: String,
    agree_key: String,
    added_by: String?,
    created_at: String,
    updated_at: String,
    updated_hlc: String,
  ): QueryResult<Long> {
    // Nine placeholders map to the nine parameters in the order the function declares them.
    val result = driver.execute(-609_587_871,
        """INSERT INTO household_members(id, member_id, name, sign_key, agree_key, added_by, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""".trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, member_id)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, sign_key)
          bindString(parameterIndex++, agree_key)
          bindString(parameterIndex++, added_by)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
        }
    notifyQueries(-609_587_871) { emit ->
      emit("household_members")
    }
    return result
  }

  /**
   * Sets removed_at and refreshes updated_at and updated_hlc together, but leaves deleted_at
   * alone, so the row still passes the deleted_at IS NULL filters used by the reads.
   */
  public fun removeMember(
    removed_at: String?,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // The WHERE id is bound last because it is the fourth placeholder, after the three SET values.
    val result = driver.execute(2_077_875_948,
        """UPDATE household_members SET removed_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""",
        4) {
          var parameterIndex = 0
          bindString(parameterIndex++, removed_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(2_077_875_948) { emit ->
      emit("household_members")
    }
    return result
  }

  /**
   * Keeps the lookup name in the query object so that every re-execution, including one triggered
   * by a table notification, binds the same value.
   */
  private inner class DeviceKeyQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener on device_keys only, the table that putDeviceKey notifies.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("device_keys", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("device_keys", listener = listener)
    }

    /**
     * executeQuery hands the cursor to the supplied mapper; the single bound parameter fills the
     * name = ? placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(433_728_571,
        """SELECT device_keys.name, device_keys.private_key, device_keys.public_key FROM device_keys WHERE name = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
    }

    /**
     * Labels the query by its source file and query name, the same pair the unparameterized Query
     * calls above pass in.
     */
    override fun toString(): String = "Household.sq:deviceKey"
  }

  private inner class InviteByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("household_invites", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("household_invites", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(977_340_585,
        """SELECT household_invites.id, household_invites.secret, household_invites.created_at, household_invites.expires_at, household_invites.used_at FROM household_invites WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Household.sq:inviteById"
  }

  /**
   * Holds the requested version for re-execution and listens on household_keys, so putKey and
   * clearKeys cause it to re-run.
   */
  private inner class KeyByVersionQuery<out T : Any>(
    public val version: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("household_keys", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("household_keys", listener = listener)
    }

    /**
     * Selects only the key column, which is why keyByVersion's mapper reads column 0 alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-247_691_376,
        """SELECT key FROM household_keys WHERE version = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, version)
    }

    override fun toString(): String = "Household.sq:keyByVersion"
  }

  /**
   * Listens on household_members, which is notified by both insertMember and removeMember.
   */
  private inner class MemberQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("household_members", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("household_members", listener = listener)
    }

    /**
     * Same column order as the members query, so the mapper's indexes 0 to 10 line up for both
     * reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-647_985_208,
        """SELECT household_members.id, household_members.member_id, household_members.name, household_members.sign_key, household_members.agree_key, household_members.added_by, household_members.removed_at, household_members.created_at, household_members.updated_at, household_members.updated_hlc, household_members.deleted_at FROM household_members WHERE id = ? AND deleted_at IS NULL""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Household.sq:member"
  }
}
