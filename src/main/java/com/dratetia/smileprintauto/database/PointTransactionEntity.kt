package com.dratetia.smileprintauto.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * 포인트 거래 엔티티 (로컬 저장)
 *
 * 포인트 변동 내역을 추적합니다.
 */
@Entity(tableName = "point_transactions")
data class PointTransactionEntity(
    /**
     * 내부 거래 ID (Auto Generate)
     */
    @PrimaryKey(autoGenerate = true)
    val transactionId: Long = 0,

    /**
     * 사용자 ID
     */
    val userId: String,

    /**
     * 거래 금액
     */
    val amount: Int,

    /**
     * 거래 유형 (initial, charge, use, refund, admin_adjust)
     */
    val transactionType: String,

    /**
     * 거래 설명
     */
    val description: String,

    /**
     * 관련 ID
     */
    val relatedId: String? = null,

    /**
     * 거래 전 잔액
     */
    val beforeBalance: Int,

    /**
     * 거래 후 잔액
     */
    val afterBalance: Int,

    /**
     * 생성 시간
     */
    val createdAt: Date = Date()
) {
    /**
     * These strings are stored unchanged in transactionType. Renaming one leaves older rows with
     * the former text, so filters on the new name will miss them.
     */
    companion object {
        // 거래 유형
        const val TYPE_INITIAL = "initial"        // 초기 지급
        const val TYPE_CHARGE = "charge"          // 충전
        const val TYPE_USE = "use"                // 사용 (차감)
        const val TYPE_REFUND = "refund"          // 환불
        const val TYPE_ADMIN_ADJUST = "admin_adjust" // 관리자 조정
    }
}
