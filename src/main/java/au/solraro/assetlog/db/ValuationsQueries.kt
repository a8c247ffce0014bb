/*
 * Stores price valuations of assets in asset_valuations and reads them back. The list read leaves
 * out the evidence bytes and returns a computed has_evidence flag instead. The bytes are fetched
 * per valuation with valuationEvidence, and valuationAsset maps a valuation id back to its asset.
 * The writes are an insert, a partial update and a tombstone; each emits "asset_valuations", which
 * every read here listens on. All reads hide rows whose deleted_at is set.
 */
package au.solraro.assetlog.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl lets callers run these writes in one transaction, with notifications sent when it
 * ends.
 */
public class ValuationsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Newest valuation first. A row from before valued_on existed counts as valued on the day it was made.
   */
  public fun <T : Any> valuationsForAsset(asset_id: String, mapper: (
    id: String,
    asset_id: String,
    kind: String,
    price_low: Double?,
    price_high: Double?,
    currency: String?,
    basis: String?,
    confidence: String,
    sources: String,
    has_evidence: Boolean,
    valued_on: String,
    created_at: String,
  ) -> T): Query<T> = ValuationsForAssetQuery(asset_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3),
      cursor.getDouble(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!! == 1L,
      cursor.getString(10)!!,
      cursor.getString(11)!!
    )
  }

  /**
   * has_evidence arrives as SQLite's 0 or 1 from IS NOT NULL and becomes true only for 1.
   * price_low and price_high stay null when the row has none.
   */
  public fun valuationsForAsset(asset_id: String): Query<ValuationsForAsset> = valuationsForAsset(asset_id) { id, asset_id_, kind, price_low, price_high, currency, basis, confidence, sources, has_evidence, valued_on, created_at ->
    ValuationsForAsset(
      id,
      asset_id_,
      kind,
      price_low,
      price_high,
      currency,
      basis,
      confidence,
      sources,
      has_evidence,
      valued_on,
      created_at
    )
  }

  /**
   * Returns the asset id of a live valuation; a tombstoned or unknown id gives no row.
   */
  public fun valuationAsset(id: String): Query<String> = ValuationAssetQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * A live valuation without a photo gives one row holding null, while a tombstoned or unknown id
   * gives no row. executeAsOneOrNull on the wrapper tells the two apart.
   */
  public fun <T : Any> valuationEvidence(id: String, mapper: (
    evidence: ByteArray?,
  ) -> T): Query<T> = ValuationEvidenceQuery(id) { cursor ->
    mapper(
      cursor.getBytes(0)
    )
  }

  public fun valuationEvidence(id: String): Query<ValuationEvidence> = valuationEvidence(id) { evidence ->
    ValuationEvidence(
      evidence
    )
  }

  /**
   * hlc is stored in updated_hlc.
   */
  public fun insertValuation(
    id: String,
    asset_id: String,
    kind: String,
    price_low: Double?,
    price_high: Double?,
    currency: String?,
    basis: String?,
    confidence: String,
    sources: String,
    evidence: ByteArray?,
    valued_on: String,
    created_at: String,
    updated_at: String,
    hlc: String,
  ): QueryResult<Long> {
    // Fourteen placeholders; deleted_at is not in the column list. valued_on must be given here,
    // so the list read's created_at fallback applies only to rows not written by this insert.
    val result = driver.execute(-25083160, """
        |INSERT INTO asset_valuations(id, asset_id, kind, price_low, price_high, currency, basis, confidence, sources, evidence,
        |  valued_on, created_at, updated_at, updated_hlc)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, asset_id)
          bindString(parameterIndex++, kind)
          // bindDouble takes null, so a valuation can be stored with either price missing.
          bindDouble(parameterIndex++, price_low)
          bindDouble(parameterIndex++, price_high)
          bindString(parameterIndex++, currency)
          bindString(parameterIndex++, basis)
          bindString(parameterIndex++, confidence)
          bindString(parameterIndex++, sources)
          bindBytes(parameterIndex++, evidence)
          bindString(parameterIndex++, valued_on)
          bindString(parameterIndex++, created_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, hlc)
        }
    notifyQueries(-25083160) { emit ->
      emit("asset_valuations")
    }
    return result
  }

  /**
   * kind, currency, confidence, sources and the evidence photo stay as recorded.
   */
  public fun updateValuation(
    price_low: Double,
    price_high: Double,
    basis: String?,
    valued_on: String,
    updated_at: String,
    updated_hlc: String,
    id: String,
  ): QueryResult<Long> {
    // Both prices are non-null parameters, so an update always sets a range and can never return a
    // price to NULL.
    val result = driver.execute(-1181901096, """
        |UPDATE asset_valuations SET price_low = ?, price_high = ?, basis = ?, valued_on = ?, updated_at = ?, updated_hlc = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
          var parameterIndex = 0
          bindDouble(parameterIndex++, price_low)
          bindDouble(parameterIndex++, price_high)
          bindString(parameterIndex++, basis)
          bindString(parameterIndex++, valued_on)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, updated_hlc)
          // id goes last to match the WHERE placeholder that follows the six SET values.
          bindString(parameterIndex++, id)
        }
    notifyQueries(-1181901096) { emit ->
      emit("asset_valuations")
    }
    return result
  }

  /**
   * The evidence photo is dropped with the tombstone, as a synced delete clears it.
   */
  public fun tombstoneValuation(
    deleted_at: String?,
    updated_at: String,
    hlc: String,
    id: String,
  ): QueryResult<Long> {
    // evidence = NULL is literal SQL, so four values are bound. Once deleted_at is non-null,
    // valuationEvidence finds no row at all.
    val result = driver.execute(1816783052, """UPDATE asset_valuations SET evidence = NULL, deleted_at = ?, updated_at = ?, updated_hlc = ? WHERE id = ?""", 4) {
          var parameterIndex = 0
          bindString(parameterIndex++, deleted_at)
          bindString(parameterIndex++, updated_at)
          bindString(parameterIndex++, hlc)
          bindString(parameterIndex++, id)
        }
    notifyQueries(1816783052) { emit ->
      emit("asset_valuations")
    }
    return result
  }

  /**
   * Keeps asset_id for re-binding each time a write to asset_valuations re-runs it.
   */
  private inner class ValuationsForAssetQuery<out T : Any>(
    public val asset_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_valuations", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_valuations", listener = listener)
    }

    /**
     * substr(created_at, 1, 10) takes the first ten characters of created_at as the fallback
     * valued_on. The same expression is used in SELECT and ORDER BY, so the sort matches what is
     * shown. Two valuations with an equal valued_on come out with the later created_at text first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-530322247, """
    |SELECT id, asset_id, kind, price_low, price_high, currency, basis, confidence, sources, evidence IS NOT NULL AS has_evidence,
    |  COALESCE(valued_on, substr(created_at, 1, 10)) AS valued_on, created_at
    |FROM asset_valuations WHERE asset_id = ? AND deleted_at IS NULL
    |ORDER BY COALESCE(valued_on, substr(created_at, 1, 10)) DESC, created_at DESC
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, asset_id)
    }

    override fun toString(): String = "Valuations.sq:valuationsForAsset"
  }

  private inner class ValuationAssetQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_valuations", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_valuations", listener = listener)
    }

    /**
     * Reads only asset_id, forced with !!, so a NULL asset_id would throw while mapping.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-981648945, """SELECT asset_id FROM asset_valuations WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Valuations.sq:valuationAsset"
  }

  private inner class ValuationEvidenceQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("asset_valuations", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("asset_valuations", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(884862744, """SELECT evidence FROM asset_valuations WHERE id = ? AND deleted_at IS NULL""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Valuations.sq:valuationEvidence"
  }
}
