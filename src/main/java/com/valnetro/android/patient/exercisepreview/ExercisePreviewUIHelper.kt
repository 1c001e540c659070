/*
 * Decides whether the health-check dialog is due. It is due only for exercise configs, and only
 * when the stored date's yyyyMMdd day differs from today's, so a missing stored date always counts
 * as due.
 */
package com.valnetro.android.patient.exercisepreview

import com.valnetro.android.patient.data.*
import java.text.SimpleDateFormat
import java.util.Date

class ExercisePreviewUIHelper(private val applicationLocalDataSource: ApplicationLocalDataSource) {

    fun needToShowPatientHealthCheckDialog(exerciseConfig: ExerciseConfig, today: Date): Boolean {
        val day = SimpleDateFormat("yyyyMMdd")
        return exerciseConfig.isExercise &&
                this.applicationLocalDataSource.lastHealthCheckedDate?.let(day::format) != day.format(today)
    }
}
