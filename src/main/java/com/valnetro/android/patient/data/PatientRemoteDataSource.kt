/*
 * Declares the exercise data types, the Retrofit endpoints that fetch one config and post one
 * result, and a SharedPreferences store that holds the last health-check date.
 */
package com.valnetro.android.patient.data

import android.content.Context
import io.reactivex.Observable
import retrofit2.http.*
import java.util.Date

class ExerciseConfig(val id: Long, val isExercise: Boolean)

class ExerciseDay(val isInactive: Boolean)

class ExerciseResult(val exerciseConfigId: Long, val sessionId: Int, val feltJointPain: Int, val didEndPorQuest: Boolean,
        val easeOfConcentration: Int, val startedAt: Date, val finishedAt: Date?, val abortedAt: Date?, val comment: String?)

class ExerciseResultResponse

interface PatientRemoteDataSource {

    @GET("exercise_configs/{id}")
    fun getExerciseConfig(@Path("id") id: Long): Observable<ExerciseConfig>

    @POST("exercise_results")
    fun postExerciseResult(@Body exerciseResult: ExerciseResult): Observable<ExerciseResultResponse>
}

class ApplicationLocalDataSource(context: Context) {

    private val preferences = context.getSharedPreferences("application", Context.MODE_PRIVATE)

    /**
     * The date is stored as epoch milliseconds, and 0 means no date: the getter turns 0 or any
     * negative value into null, and setting null writes 0. For example, a Date at 1000 ms reads
     * back as that same Date.
     */
    var lastHealthCheckedDate: Date?
        get() = this.preferences.getLong("lastHealthCheckedDate", 0).takeIf { it > 0 }?.let { Date(it) }
        set(value) = this.preferences.edit().putLong("lastHealthCheckedDate", value?.time ?: 0).apply()
}
