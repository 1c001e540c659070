/*
 * Runs ExercisePreviewActivity under Robolectric against a MockWebServer on port 8080, the port
 * the Retrofit base URL points at. answer queues one canned response, runs an action, waits,
 * drains the main looper so callbacks reach the UI, and returns the request path joined to its
 * body. open launches the activity with config id 7 and session 3, and checks that setup fetched
 * that config.
 */
package com.valnetro.android.patient.exercisepreview

import android.app.AlertDialog.*
import android.content.Intent
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class ExercisePreviewActivityTest {

    @get:Rule
    val server = MockWebServer().apply { this.start(8080) }

    private fun answer(code: Int, body: String = "{}", action: () -> Unit): String {
        this.server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        action()
        // This pause gives the background request time to arrive, because takeRequest below waits
        // zero seconds and the !! throws if no request was recorded.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        return this.server.takeRequest(0, SECONDS)!!.run { this.path + this.body.readUtf8() }
    }

    private fun open(isExercise: Boolean, code: Int = 200) = Robolectric.buildActivity(ExercisePreviewActivity::class.java,
            Intent().putExtra("exerciseConfigId", 7L).putExtra("sessionNumber", 3)).also {
        assertEquals("/exercise_configs/7", this.answer(code, """{"id":7,"isExercise":$isExercise}""") { it.setup() })
    }.get()

    @Test
    fun exerciseConfigAsksHealthCheckOnceADayAndStartsExercise() {
        // The test expects a 404 on the config fetch to show the HTTP error text in a toast and to
        // finish the screen.
        assertTrue(this.open(true, 404).isFinishing)
        assertEquals("HTTP 404 Client Error", ShadowToast.getTextOfLatestToast())

        this.open(true)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()

        // On this third launch the test expects no dialog, since the Yes click above should have
        // recorded today as checked.
        val activity = this.open(true)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        activity.button.performClick()
        assertTrue(activity.isFinishing)
        assertEquals("Bundle[{exerciseConfigId=7, sessionNumber=3}]", Shadows.shadowOf(activity).nextStartedActivity.extras.toString())
    }

    @Test
    fun educationConfigPostsDoneAndAbortAndKeepsScreenOnFailure() {
        val activity = this.open(false)
        // The test expects a failed done post and a failed abort post to leave the screen open
        // with the button enabled, showing one toast each.
        this.answer(500) { activity.button.performClick() }
        this.answer(500) { activity.onBackPressed() }
        assertTrue(activity.button.isEnabled)
        assertFalse(activity.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(this.answer(200) { activity.button.performClick() }.matches(Regex("""/exercise_results\{"exerciseConfigId":7,"sessionId":3,.*"finishedAt".*""")))
        assertTrue(activity.isFinishing)

        val aborting = this.open(false)
        assertTrue(this.answer(200) { aborting.onBackPressed() }.matches(Regex("""/exercise_results.*"abortedAt".*""")))
        assertTrue(aborting.isFinishing)
    }
}
