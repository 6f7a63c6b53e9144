package com.lanmevan.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** Nokta kontrol kayıtları. Silme/güncelleme yolu YOKTUR; düzeltme için
 *  yeni satır eklenir. */
@Dao
interface PointCheckDao {
    /**
     * This returns the new row id. A constraint violation aborts the insert, because no conflict
     * strategy is set.
     */
    @Insert
    suspend fun insert(e: PointCheckEntity): Long

    /**
     * The query re-emits whenever point_checks changes. Its order is newest first, while allFor
     * returns oldest first.
     */
    @Query("SELECT * FROM point_checks WHERE projectId = :projectId ORDER BY timestamp DESC, id DESC")
    fun observe(projectId: Long): Flow<List<PointCheckEntity>>

    /** Bir noktanın tüm kontrol geçmişi (en yeni önde). */
    @Query("SELECT * FROM point_checks WHERE pointId = :pointId ORDER BY timestamp DESC, id DESC")
    suspend fun forPoint(pointId: Long): List<PointCheckEntity>

    /** Projenin tüm kontrolleri, tek seferlik okuma. */
    @Query("SELECT * FROM point_checks WHERE projectId = :projectId ORDER BY timestamp ASC")
    suspend fun allFor(projectId: Long): List<PointCheckEntity>
}
