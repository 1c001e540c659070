/*
 * Drives the exercise preview screen. On start it shows a spinner and fetches the exercise config
 * for the view's id on the thread executor, delivering the result on the post-execution scheduler.
 * A successful load may first show a patient health check dialog, then stores the config on the
 * view. A failed load shows a toast and closes the screen. For non-exercise configs, finishing or
 * aborting posts an ExerciseResult and closes the screen once the post succeeds; those methods
 * read the view's exerciseConfig, which only onExerciseConfigNext assigns here.
 */
package com.valnetro.android.patient.exercisepreview

import com.valnetro.android.patient.core.mvp.bindToPresenter
import com.valnetro.android.patient.data.ExerciseConfig
import com.valnetro.android.patient.data.ExerciseDay
import com.valnetro.android.patient.data.ExerciseResult
import com.valnetro.android.patient.data.ExerciseResultResponse
import io.reactivex.schedulers.Schedulers
import java.util.Date
import javax.inject.Inject

class ExercisePreviewPresenter @Inject constructor(private val view: ExercisePreviewContract.View) : ExercisePreviewContract.Presenter() {

    /**
     * Injected by field rather than through the constructor, so it must be populated before
     * onExerciseConfigNext first runs.
     */
    @Inject
    lateinit var exercisePreviewUIHelper: ExercisePreviewUIHelper

    override fun start() {
        super.start()

        this.view.showLoadingCircularProgress()
        this.requestExerciseConfig(this.view.exerciseConfigId)
    }

    private fun requestExerciseConfig(exerciseConfigId: Long) {
        val observable = this.patientRemoteDataSource.getExerciseConfig(exerciseConfigId)
                .subscribeOn(Schedulers.from(this.threadExecutor))
                .unsubscribeOn(Schedulers.from(this.threadExecutor))
                .observeOn(this.postExecutionThread.scheduler)

        val disposable = observable.subscribe(
                { onExerciseConfigNext(it) },
                { onExerciseConfigError(it) })

        disposable.bindToPresenter(this)
    }

    internal fun onExerciseConfigNext(exerciseConfig: ExerciseConfig) {
        // The dialog check runs before the config is handed to the view and before the spinner is
        // hidden.
        showPatientHealthCheckDialogIfNeeded(
                exerciseConfig = exerciseConfig,
                today = this.dateHelper.now
        )

        this.view.exerciseConfig = exerciseConfig
        this.view.hideLoadingCircularProgress()
    }

    private fun showPatientHealthCheckDialogIfNeeded(exerciseConfig: ExerciseConfig, today: Date) {
        if (this.exercisePreviewUIHelper.needToShowPatientHealthCheckDialog(exerciseConfig, today)) {
            this.view.showPatientHealthCheckDialog()
            // The check date is saved only when the dialog is actually shown, using the same
            // dateHelper time that was passed to the helper.
            this.applicationLocalDataSource.lastHealthCheckedDate = today
        }
    }

    internal fun onExerciseConfigError(e: Throwable) {
        this.view.showToast(this.messageProvider.getApiErrorMessage(e))
        this.view.hideLoadingCircularProgress()
        // Without a config there is nothing to preview, so a load error closes the screen after
        // the toast.
        this.view.finish()
    }

    override fun requestExerciseResults(finishedAt: Date) {
        // Results are only posted here for non-exercise configs.
        if (this.view.exerciseConfig.isExercise) {
            return
        }

        // Questionnaire fields are sent as fixed zero or false values. startedAt falls back to
        // finishedAt when educationStartedAt is null. For example, a null start and a finish at
        // 10:05 give a result that starts and finishes at 10:05.
        val exerciseResult = ExerciseResult(
                exerciseConfigId = this.view.exerciseConfig.id,
                sessionId = this.view.sessionNumber,
                feltJointPain = 0,
                didEndPorQuest = false,
                easeOfConcentration = 0,
                startedAt = this.view.educationStartedAt ?: finishedAt,
                finishedAt = finishedAt,
                abortedAt = null,
                null)

        val observable = this.patientRemoteDataSource.postExerciseResult(exerciseResult)
                .subscribeOn(Schedulers.from(this.threadExecutor))
                .unsubscribeOn(Schedulers.from(this.threadExecutor))
                .observeOn(this.postExecutionThread.scheduler)

        val disposable = observable.subscribe(
                { onExerciseResultsNext(it) },
                { onExerciseResultsError(it) })

        disposable.bindToPresenter(this)
    }

    internal fun onExerciseResultsNext(response: ExerciseResultResponse) {
        this.view.finish()
    }

    internal fun onExerciseResultsError(e: Throwable) {
        this.view.showToast(this.messageProvider.getApiErrorMessage(e))
        this.view.hideLoadingCircularProgress()
        // Re-enables the button that doneEducation disabled, so the user can retry the post after
        // a failure.
        this.view.setDoneEducationButtonEnabled(true)
    }

    override fun requestExerciseResultsAbort(abortedAt: Date) {
        // Results are only posted here for non-exercise configs.
        if (this.view.exerciseConfig.isExercise) {
            return
        }

        // An abort is recorded with finishedAt left null and abortedAt set. It uses the same
        // startedAt fallback as the finished case.
        val exerciseResult = ExerciseResult(
                exerciseConfigId = this.view.exerciseConfig.id,
                sessionId = this.view.sessionNumber,
                feltJointPain = 0,
                didEndPorQuest = false,
                easeOfConcentration = 0,
                startedAt = this.view.educationStartedAt ?: abortedAt,
                finishedAt = null,
                abortedAt = abortedAt,
                null)

        val observable = this.patientRemoteDataSource.postExerciseResult(exerciseResult)
                .subscribeOn(Schedulers.from(this.threadExecutor))
                .unsubscribeOn(Schedulers.from(this.threadExecutor))
                .observeOn(this.postExecutionThread.scheduler)

        observable.subscribe(
                { onExerciseResultsAbortNext(it) },
                { onExerciseResultsAbortError(it) })
    }

    internal fun onExerciseResultsAbortNext(response: ExerciseResultResponse) {
        this.view.finish()
    }

    internal fun onExerciseResultsAbortError(e: Throwable) {
        // On abort failure only a toast appears; the screen stays open, and the spinner and button
        // are not touched.
        this.view.showToast(this.messageProvider.getApiErrorMessage(e))
    }

    override fun navigateToExercise() {
        // Closes this screen first, then starts the exercise with the same config and session
        // number. baseActivity!! throws if the view has no activity.
        this.view.finish()
        this.navigator.navigateToExercise(this.view.baseActivity!!, this.view.exerciseConfig, this.view.sessionNumber)
    }

    override fun doneEducation() {
        this.view.showLoadingCircularProgress()
        this.view.setDoneEducationButtonEnabled(false) // Disable button for preventing duplicate tapping
        // The finish time comes from the system clock via Date(), not from dateHelper.
        this.requestExerciseResults(finishedAt = Date())
    }

    // region for Patient Health Check Dialog

    override fun onPatientHealthCheckYesClick() {
        this.view.closePatientHealthCheckDialog()
    }

    override fun onPatientHealthCheckNoClick() {
        // Answering no keeps the dialog open and shows a notice; only the yes and understand
        // handlers close it.
        this.view.showNoticeMessageOnPatientHealthCheckDialog()
    }

    override fun onPatientHealthCheckUnderstandClick() {
        this.view.closePatientHealthCheckDialog()
    }

    // endregion

    override fun isInactiveExerciseDay(exerciseDay: ExerciseDay): Boolean {
        // Delegates directly to the day's own isInactive flag, with no presenter state involved.
        return exerciseDay.isInactive
    }
}
