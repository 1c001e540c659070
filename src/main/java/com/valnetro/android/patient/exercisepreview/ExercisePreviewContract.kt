/*
 * Defines the contract between the exercise preview screen and its presenter. View exposes the
 * launch data and the UI operations the presenter may drive. Presenter extends BasePresenter with
 * the actions the view forwards from button, back and dialog events.
 */
package com.valnetro.android.patient.exercisepreview

import android.app.Activity
import com.valnetro.android.patient.core.mvp.BasePresenter
import com.valnetro.android.patient.data.*
import java.util.Date

interface ExercisePreviewContract {

    interface View {
        val baseActivity: Activity?
        val exerciseConfigId: Long
        /**
         * Declared var, so code holding the View can assign the loaded config.
         */
        var exerciseConfig: ExerciseConfig
        val sessionNumber: Int
        val educationStartedAt: Date?

        fun showLoadingCircularProgress()
        fun hideLoadingCircularProgress()
        fun showToast(message: String)
        /**
         * Matches Activity.finish, so an Activity that implements View needs no override.
         */
        fun finish()
        fun setDoneEducationButtonEnabled(enabled: Boolean)
        fun showPatientHealthCheckDialog()
        fun showNoticeMessageOnPatientHealthCheckDialog()
        fun closePatientHealthCheckDialog()
    }

    abstract class Presenter : BasePresenter() {
        abstract fun requestExerciseResults(finishedAt: Date)
        abstract fun requestExerciseResultsAbort(abortedAt: Date)
        abstract fun navigateToExercise()
        abstract fun doneEducation()
        abstract fun onPatientHealthCheckYesClick()
        abstract fun onPatientHealthCheckNoClick()
        abstract fun onPatientHealthCheckUnderstandClick()
        abstract fun isInactiveExerciseDay(exerciseDay: ExerciseDay): Boolean
    }
}
