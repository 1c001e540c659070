/*
 * Gives every presenter a shared set of collaborators: a compositeDisposable for subscriptions, a
 * Retrofit client for the remote API, a thread pool, a main-thread scheduler, and small date,
 * message and navigation helpers. Subscriptions join the container through bindToPresenter, and
 * stop drops them all, so whoever owns a presenter calls stop when it goes away.
 * applicationLocalDataSource is lateinit and must be assigned before anything reads it.
 */
package com.valnetro.android.patient.core.mvp

import android.app.Activity
import android.content.Intent
import android.os.*
import com.valnetro.android.patient.data.*
import io.reactivex.disposables.*
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.Executors

abstract class BasePresenter {

    val compositeDisposable = CompositeDisposable()
    /**
     * Each presenter instance builds its own Retrofit client, which parses responses with Gson and
     * returns calls as RxJava 2 Observables.
     */
    val patientRemoteDataSource: PatientRemoteDataSource = Retrofit.Builder()
            .baseUrl("http://localhost:8080/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(PatientRemoteDataSource::class.java)
    val threadExecutor = Executors.newCachedThreadPool()
    val postExecutionThread = PostExecutionThread()
    val dateHelper = DateHelper()
    val messageProvider = MessageProvider()
    val navigator = Navigator()
    lateinit var applicationLocalDataSource: ApplicationLocalDataSource

    open fun start() {}

    fun stop() {
        // clear disposes every added subscription but leaves the container usable, so start can
        // subscribe again after stop.
        this.compositeDisposable.clear()
    }
}

fun Disposable.bindToPresenter(presenter: BasePresenter) = presenter.compositeDisposable.add(this)

class PostExecutionThread {
    // Each task is posted to a Handler on the main looper, so work scheduled here runs on the UI
    // thread.
    val scheduler = Schedulers.from(Handler(Looper.getMainLooper())::post)
}

class DateHelper {
    val now get() = Date()
}

class MessageProvider {
    fun getApiErrorMessage(e: Throwable) = e.message ?: "Network error"
}

class Navigator {
    fun navigateToExercise(activity: Activity, exerciseConfig: ExerciseConfig, sessionNumber: Int) {
        activity.startActivity(Intent("com.valnetro.android.patient.EXERCISE")
                .putExtra("exerciseConfigId", exerciseConfig.id)
                .putExtra("sessionNumber", sessionNumber))
    }
}
