/*
 * Builds a screen with a progress bar and one button, gives the presenter its SharedPreferences
 * store and an ExercisePreviewUIHelper, and then calls start. The id and session number come from
 * the launching Intent. exerciseConfig stays unset until it is assigned through the View contract,
 * which is why the button and back handlers check isInitialized first. The health-check dialogs
 * pass their clicks to presenter callbacks and are kept in dialog so they can be dismissed later.
 */
package com.valnetro.android.patient.exercisepreview

import android.app.*
import android.os.Bundle
import android.view.View
import android.widget.*
import com.valnetro.android.patient.data.*
import java.util.Date

class ExercisePreviewActivity : Activity(), ExercisePreviewContract.View {

    private val presenter = ExercisePreviewPresenter(this)
    private val progressBar by lazy { ProgressBar(this) }
    val button by lazy { Button(this) }
    private var dialog: AlertDialog? = null

    override val baseActivity get() = this
    /**
     * If the Intent carries no such extra, this is 0.
     */
    override val exerciseConfigId get() = this.intent.getLongExtra("exerciseConfigId", 0)
    override lateinit var exerciseConfig: ExerciseConfig
    override val sessionNumber get() = this.intent.getIntExtra("sessionNumber", 0)
    /**
     * This is set when the activity object is constructed, not when the screen is first shown.
     */
    override val educationStartedAt = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.button.text = "Start / Done"
        this.button.setOnClickListener {
            if (this::exerciseConfig.isInitialized) {
                // For an exercise config the button opens the exercise; for an education config it
                // marks the education as done.
                if (this.exerciseConfig.isExercise) this.presenter.navigateToExercise() else this.presenter.doneEducation()
            }
        }
        val layout = LinearLayout(this)
        layout.addView(this.progressBar)
        layout.addView(this.button)
        this.setContentView(layout)
        // BasePresenter declares this store lateinit, so it and the helper built from it are
        // assigned before start runs.
        this.presenter.applicationLocalDataSource = ApplicationLocalDataSource(this)
        this.presenter.exercisePreviewUIHelper = ExercisePreviewUIHelper(this.presenter.applicationLocalDataSource)
        this.presenter.start()
    }

    override fun onDestroy() {
        this.presenter.stop()
        super.onDestroy()
    }

    /**
     * Before the config arrives, or when it is an exercise config, back works as usual. For an
     * education config it asks the presenter to abort with the current time instead of closing.
     */
    override fun onBackPressed() {
        if (this::exerciseConfig.isInitialized && !this.exerciseConfig.isExercise) {
            this.presenter.requestExerciseResultsAbort(Date())
        } else {
            super.onBackPressed()
        }
    }

    override fun showLoadingCircularProgress() {
        this.progressBar.visibility = View.VISIBLE
    }

    override fun hideLoadingCircularProgress() {
        this.progressBar.visibility = View.GONE
    }

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun setDoneEducationButtonEnabled(enabled: Boolean) {
        this.button.isEnabled = enabled
    }

    override fun showPatientHealthCheckDialog() {
        this.dialog = AlertDialog.Builder(this)
                .setMessage("Feeling well enough to exercise?")
                .setPositiveButton("Yes") { _, _ -> this.presenter.onPatientHealthCheckYesClick() }
                .setNegativeButton("No") { _, _ -> this.presenter.onPatientHealthCheckNoClick() }
                .show()
    }

    override fun showNoticeMessageOnPatientHealthCheckDialog() {
        this.dialog = AlertDialog.Builder(this)
                .setMessage("Rest, and ask your therapist first.")
                .setPositiveButton("Understand") { _, _ -> this.presenter.onPatientHealthCheckUnderstandClick() }
                .show()
    }

    override fun closePatientHealthCheckDialog() {
        this.dialog?.dismiss()
    }
}
