/*
 * Converts a pose (keypoints plus an overall confidence) to a fixed JSON layout and back, and
 * renders Korean text reports from it. fromJson reads with regexes only the key order and shape
 * that toJson writes. The posture summary compares the y values of paired shoulders and hips, and
 * the x values of their midpoints, each against a 0.05 threshold.
 */
package com.dratetia.smileprintauto.video

import kotlin.math.abs

data class PoseData(
    val keypoints: List<Keypoint>,
    val confidence: Float
) {
    fun toJson(): String {
        // Each keypoint becomes one object with keys in the order id, name, x, y, confidence,
        // which is the order fromJson's keypoint regex expects.
        val keypointsJson = keypoints.joinToString(",\n    ") { kp ->
            """{"id": ${kp.id}, "name": "${kp.name}", "x": ${"%.3f".format(kp.x)}, "y": ${"%.3f".format(kp.y)}, "confidence": ${"%.3f".format(kp.confidence)}}"""
        }

        return """{
  "keypoints": [
    $keypointsJson
  ],
  "overall_confidence": ${"%.3f".format(confidence)}
}"""
    }

    fun toReadableText(): String {
        return buildString {
            append("전체 신뢰도: ${"%.1f%%".format(confidence * 100)}\n\n")
            append("주요 관절 위치:\n")

            // 주요 관절만 필터링 (confidence > 0.5)
            val importantKeypoints = keypoints.filter { it.confidence > 0.5f }

            // Only ids 5, 6, 11, 12, 13 and 14 are printed; return@forEach skips any other
            // keypoint and moves on to the next one rather than leaving buildString.
            importantKeypoints.forEach { kp ->
                val name = when (kp.id) {
                    5 -> "왼쪽 어깨"
                    6 -> "오른쪽 어깨"
                    11 -> "왼쪽 엉덩이"
                    12 -> "오른쪽 엉덩이"
                    13 -> "왼쪽 무릎"
                    14 -> "오른쪽 무릎"
                    else -> return@forEach
                }

                append("- $name: (${"%.2f".format(kp.x)}, ${"%.2f".format(kp.y)}) [${"%.0f%%".format(kp.confidence * 100)}]\n")
            }
        }
    }

    fun getPostureSummary(): String {
        // find takes the first keypoint with a given id, so any later duplicates are ignored; if
        // an id is absent, every check that needs it is skipped.
        val leftShoulder = keypoints.find { it.id == 5 }
        val rightShoulder = keypoints.find { it.id == 6 }
        val leftHip = keypoints.find { it.id == 11 }
        val rightHip = keypoints.find { it.id == 12 }

        return buildString {
            // 어깨 기울기 분석
            if (leftShoulder != null && rightShoulder != null) {
                val shoulderDiff = abs(leftShoulder.y - rightShoulder.y)
                // Example: left y 0.40 and right y 0.47 give a difference of 0.07, which is above
                // 0.05 and is reported as 7.0%.
                if (shoulderDiff > 0.05f) {
                    append("⚠️ 어깨가 기울어져 있습니다 (차이: ${"%.1f%%".format(shoulderDiff * 100)})\n")
                } else {
                    append("✓ 어깨 정렬 양호\n")
                }
            }

            // 골반 기울기 분석
            if (leftHip != null && rightHip != null) {
                val hipDiff = abs(leftHip.y - rightHip.y)
                if (hipDiff > 0.05f) {
                    append("⚠️ 골반이 기울어져 있습니다 (차이: ${"%.1f%%".format(hipDiff * 100)})\n")
                } else {
                    append("✓ 골반 정렬 양호\n")
                }
            }

            // 척추 정렬 분석 (어깨 중심과 골반 중심의 x좌표 차이)
            if (leftShoulder != null && rightShoulder != null && leftHip != null && rightHip != null) {
                // Example: shoulders at x 0.4 and 0.6 give a center of 0.5, and hips at 0.42 and
                // 0.50 give 0.46; the gap of 0.04 counts as aligned.
                val shoulderCenterX = (leftShoulder.x + rightShoulder.x) / 2
                val hipCenterX = (leftHip.x + rightHip.x) / 2
                val spineAlignment = abs(shoulderCenterX - hipCenterX)
                if (spineAlignment > 0.05f) {
                    append("⚠️ 척추가 휘어져 있습니다\n")
                } else {
                    append("✓ 척추 정렬 양호\n")
                }
            }
        }
    }

    companion object {
        fun fromJson(json: String): PoseData {
            // 정규식 기반의 간단한 JSON 파싱
            val confidenceRegex = """"overall_confidence":\s*([\d.]+)""".toRegex()
            // A missing or unparseable value falls back to 0f.
            val confidence = confidenceRegex.find(json)?.groupValues?.get(1)?.toFloatOrNull() ?: 0f

            // Numbers must be unsigned digits and dots, so an object with a minus sign or an
            // exponent does not match and is left out of the list.
            val keypointsRegex = """\{"id":\s*(\d+),\s*"name":\s*"([^"]+)",\s*"x":\s*([\d.]+),\s*"y":\s*([\d.]+),\s*"confidence":\s*([\d.]+)\}""".toRegex()
            val keypoints = keypointsRegex.findAll(json).map { match ->
                Keypoint(
                    id = match.groupValues[1].toInt(),
                    name = match.groupValues[2],
                    x = match.groupValues[3].toFloat(),
                    y = match.groupValues[4].toFloat(),
                    confidence = match.groupValues[5].toFloat()
                )
            }.toList()

            return PoseData(keypoints, confidence)
        }
    }
}
