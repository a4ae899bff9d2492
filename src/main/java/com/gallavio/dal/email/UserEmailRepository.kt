package com.gallavio.dal.email

import com.gallavio.org.json.me.JSONException
import com.gallavio.profile.model.Email
import com.gallavio.profile.sapi.EmailService
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Every call to [confirmEmail]/[saveEmail] is expected to change the emails in the remote repository.
 * This results in a collateral - unnecessary gets/refreshes being made.
 */
class UserEmailRepository private constructor(private val userEmailClient: EmailService, private val userEmailStore: EmailStore) : EmailRepository {

    private val remoteUpdateSubject = PublishSubject.create<Unit>() // This is a signal that a remote change has taken place.
    /**
     * A relay never terminates, so a failed save or fetch cannot end it for later subscribers.
     */
    private val storeProxy = PublishRelay.create<List<Email>>() // This is a proxy for the "getEmails" call; every value it receives is saved to the store.
    private val disposables = CompositeDisposable()

    init {
        // Subscribed once here, so every refreshed list reaches the store before or alongside
        // observers.
        disposables.add(storeProxy.subscribe {
            try {
                userEmailStore.save(it)
            } catch (e: JSONException) {
            }
        })
        // Each update signal triggers one fetch on io; an empty result emits nothing.
        disposables.add(remoteUpdateSubject.observeOn(Schedulers.io()).flatMapMaybe { _ -> serviceEmails().onErrorComplete() }.subscribe(storeProxy))
    }

    private fun serviceEmails(): Maybe<List<Email>> = userEmailClient.getEmails2()

    private fun triggerRemoteUpdate() {
        remoteUpdateSubject.onNext(Unit)
    }

    private fun localEmails(): List<Email> = userEmailStore.get()

    override fun confirmEmail(token: String): Single<Email> = userEmailClient.confirmEmail(token)
            .doOnSuccess { triggerRemoteUpdate() }

    override fun sendValidationEmail(): Single<Email> = userEmailClient.sendValidationEmail()
            .doOnSuccess { triggerRemoteUpdate() }

    /**
     * Emits the stored list at once, then exactly one refreshed list from the next remote fetch.
     */
    override fun getEmails(): Observable<List<Email>> = Observable
            .just(localEmails())
            .concatWith(serviceEmails().subscribeOn(Schedulers.io()).onErrorComplete()
                    .doOnSuccess { storeProxy.accept(it) }.toObservable()) // Remote value takes precedence.

    /**
     * The signal is sent after the local value is emitted, so the proxy is already listened to
     * only once concat subscribes to it.
     */
    override fun observeEmails(): Observable<List<Email>> = Observable
            .just(localEmails())
            .doOnNext { triggerRemoteUpdate() }
            .concatWith(storeProxy) // Remote value takes precedence.

    override fun saveEmail(address: String): Single<Email> = userEmailClient.saveEmail(address)
            .doOnSuccess { triggerRemoteUpdate() }

    companion object {

        /**
         * One instance per process; later calls ignore their arguments.
         */
        private var instance: UserEmailRepository? = null

        @JvmStatic
        fun getInstance(userEmailClient: EmailService, userEmailStore: EmailStore): UserEmailRepository {
            synchronized(this) {
                if (instance == null) {
                    instance = UserEmailRepository(userEmailClient, userEmailStore)
                }
                return instance as UserEmailRepository
            }
        }
    }
}
