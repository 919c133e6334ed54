package com.dratetia.smileprintauto.ipp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * 인쇄 머리말 합성기
 *
 * 인쇄할 콘텐츠 상단에 들어갈 머리말을 비트맵으로 생성합니다:
 * - 로고
 * - 요양원명
 * - 인쇄시간
 * - 구분선
 */
object PrintHeaderComposer {

    // 로고 설정
    const val LOGO_MAX_HEIGHT = 100  // 로고 최대 높이

    /**
     * Text rows are sized at 1.5× their text size, leaving room below the baseline (36 → 54 px, 28
     * → 42 px).
     */
    private const val SERVICE_NAME_TEXT_SIZE = 36f  // 요양원명 텍스트 크기
    private const val DATE_TEXT_SIZE = 28f  // 날짜 텍스트 크기
    private const val PADDING = 15f  // 상하 여백
    private const val SEPARATOR_SPACE = 12f  // 구분선 공간
    private const val SEPARATOR_MARGIN = 30f  // 구분선 좌우 여백
    private const val LOGO_MARGIN = 30  // 로고 좌우 여백
    private const val GAP_BETWEEN = 8f  // 로고/요양원명과 날짜 사이 간격

    /**
     * 머리말 레이아웃 정보 데이터 클래스
     */
    data class HeaderLayout(
        val width: Int,
        val height: Int,
        val hasTitle: Boolean,
        val showDate: Boolean,
        val logoX: Float = 0f,
        val logoY: Float = 0f,
        val scaledLogoWidth: Int = 0,
        val scaledLogoHeight: Int = 0,
        val dateY: Float = 0f,
        val separatorY: Float = 0f
    )

    /**
     * 머리말 레이아웃 계산
     *
     * @param printerWidth 프린터 폭
     * @param hasLogo 로고 이미지 존재 여부
     * @param logoWidth 로고 이미지 원본 너비
     * @param logoHeight 로고 이미지 원본 높이
     * @param hasServiceName 요양원명 존재 여부
     * @param showDate 날짜 표시 여부
     * @return HeaderLayout 레이아웃 정보
     */
    fun calculateLayout(
        printerWidth: Int,
        hasLogo: Boolean = false,
        logoWidth: Int = 0,
        logoHeight: Int = 0,
        hasServiceName: Boolean = false,
        showDate: Boolean = true
    ): HeaderLayout {
        /**
         * A logo takes precedence over the service name: only one of them is drawn in the title
         * row.
         */
        val hasTitle = hasLogo || hasServiceName

        // 머리말이 필요 없는 경우 (로고/요양원명 없고 날짜도 미표시) - 구분선도 없음
        if (!hasTitle && !showDate) {
            // A height of 0 tells composeHeader to return null instead of an empty bitmap.
            return HeaderLayout(
                width = printerWidth,
                height = 0,
                hasTitle = false,
                showDate = false
            )
        }

        var scaledLogoWidth = 0
        var scaledLogoHeight = 0
        var headerHeight = 0f

        // 로고/요양원명 높이 계산 및 크기 조정
        var titleHeight = 0

        if (hasLogo && logoWidth > 0 && logoHeight > 0) {
            val aspectRatio = logoWidth.toFloat() / logoHeight.toFloat()
            // Logos are only ever scaled down: a 400×200 logo becomes 200×100, while a 60 px-high
            // logo keeps its height.
            val targetHeight = min(LOGO_MAX_HEIGHT, logoHeight)
            val targetWidth = (targetHeight * aspectRatio).toInt()

            scaledLogoWidth = targetWidth
            scaledLogoHeight = targetHeight

            // 로고가 프린터 폭 초과 시 비율에 맞춰 조정
            if (scaledLogoWidth > printerWidth - (LOGO_MARGIN * 2)) {
                scaledLogoWidth = printerWidth - (LOGO_MARGIN * 2)
                scaledLogoHeight = (scaledLogoWidth / aspectRatio).toInt()
            }
        }

        if (hasLogo) {
            titleHeight = scaledLogoHeight
        } else if (hasServiceName) {
            titleHeight = (SERVICE_NAME_TEXT_SIZE * 1.5f).toInt()
        }

        // 날짜 높이
        val dateHeight = if (showDate) (DATE_TEXT_SIZE * 1.5f).toInt() else 0

        // 섹션 간 간격 (로고/요양원명과 날짜 사이)
        val groupGap = if (hasTitle && showDate) GAP_BETWEEN else 0f

        // 전체 높이 계산
        headerHeight = PADDING + titleHeight.toFloat() +
                groupGap + dateHeight.toFloat() +
                PADDING + SEPARATOR_SPACE

        // Y 위치 계산
        var currentY = PADDING

        val logoY = currentY
        /**
         * Centers the scaled logo horizontally.
         */
        val logoX = if (hasLogo) (printerWidth - scaledLogoWidth) / 2f else 0f

        if (hasTitle) {
            currentY += titleHeight
        }

        /**
         * groupGap is 0 unless both a title and the date are shown.
         */
        currentY += groupGap

        val dateY = currentY
        if (showDate) {
            currentY += dateHeight
        }

        currentY += PADDING

        /**
         * The 12 px of SEPARATOR_SPACE below this line is room for the 2 px separator. With a 100
         * px logo and the date: 15+100+8+42+15 = 180, so the height is 192.
         */
        val separatorY = currentY

        return HeaderLayout(
            width = printerWidth,
            height = headerHeight.toInt(),
            hasTitle = hasTitle,
            showDate = showDate,
            logoX = logoX,
            logoY = logoY,
            scaledLogoWidth = scaledLogoWidth,
            scaledLogoHeight = scaledLogoHeight,
            dateY = dateY,
            separatorY = separatorY
        )
    }

    /**
     * 머리말 비트맵 생성
     *
     * @param printerWidth 프린터 폭
     * @param logoImage 로고 이미지 (null이면 로고 없음)
     * @param serviceName 요양원명 (null이거나 빈 문자열이면 표시 안함)
     * @param showDate 날짜 표시 여부
     * @return 머리말 비트맵 (로고, 요양원명, 날짜, 구분선)
     */
    fun composeHeader(
        printerWidth: Int,
        logoImage: Bitmap? = null,
        serviceName: String? = null,
        showDate: Boolean = true
    ): Bitmap? {
        val hasLogo = logoImage != null
        val hasServiceName = !serviceName.isNullOrBlank()

        val layout = calculateLayout(
            printerWidth,
            hasLogo,
            logoImage?.width ?: 0,
            logoImage?.height ?: 0,
            hasServiceName,
            showDate
        )

        // 로고/요양원명도 없고 날짜도 미표시인 경우 머리말 없음
        if (layout.height == 0) {
            return null
        }

        val headerBitmap = Bitmap.createBitmap(
            printerWidth,
            layout.height,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(headerBitmap)

        // 흰색 배경
        canvas.drawColor(Color.WHITE)

        // A single Paint is reused, so each drawing block resets every text property it depends
        // on.
        val paint = Paint().apply {
            isAntiAlias = true
        }

        // 로고 그리기
        if (hasLogo && logoImage != null) {
            val scaledLogo = Bitmap.createScaledBitmap(
                logoImage,
                layout.scaledLogoWidth,
                layout.scaledLogoHeight,
                true
            )
            canvas.drawBitmap(scaledLogo, layout.logoX, layout.logoY, paint)
            // createScaledBitmap can return the source itself when the size is unchanged, so the
            // caller's bitmap is not recycled.
            if (scaledLogo != logoImage) {
                scaledLogo.recycle()
            }
        } else if (hasServiceName) {
            // 요양원명 그리기
            paint.textSize = SERVICE_NAME_TEXT_SIZE
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.color = Color.BLACK
            paint.textAlign = Paint.Align.CENTER

            // drawText takes the baseline, so adding textSize puts the top of the text near logoY.
            // hasServiceName ensures the name is non-null here.
            canvas.drawText(
                serviceName!!,
                printerWidth / 2f,
                layout.logoY + paint.textSize,  // logoY가 시작점
                paint
            )
        }

        // 날짜 그리기 (showDate가 true인 경우에만)
        if (showDate) {
            paint.textSize = DATE_TEXT_SIZE
            paint.typeface = Typeface.DEFAULT
            paint.color = Color.DKGRAY
            paint.textAlign = Paint.Align.CENTER

            // Uses the device's current time and default locale when the header is built.
            val currentTime = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(Date())
            canvas.drawText(
                currentTime,
                printerWidth / 2f,
                layout.dateY + paint.textSize,  // dateY가 시작점
                paint
            )
        }

        // 구분선 그리기
        paint.color = Color.LTGRAY
        // Set after the text is drawn, so only the separator uses this stroke width.
        paint.strokeWidth = 2f
        canvas.drawLine(
            SEPARATOR_MARGIN,
            layout.separatorY,
            printerWidth - SEPARATOR_MARGIN,
            layout.separatorY,
            paint
        )

        return headerBitmap
    }

}
