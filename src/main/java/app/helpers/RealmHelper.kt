/*
 * Runs work on the default Realm instance through an AddressSaver in one of three ways:
 * synchronously, as an async transaction with callbacks, or as a suspending transaction. Each path
 * opens its own instance and closes it whether the work succeeds or fails. Errors are logged under
 * one tag, with an optional caller-supplied name as prefix.
 */
package app.helpers

import database.AddressSaver
import logging.Logger
import io.realm.Realm
import io.realm.kotlin.executeTransactionAwait

object RealmHelper {
    private const val TAG = "RealmHelper"

    /**
     * Errors from opening Realm or from job are logged and swallowed, so the caller gets no
     * signal. No transaction is started here, so job must open one itself before writing.
     */
    fun runInRealm(job: (dao: AddressSaver) -> Unit) {
        var realm: Realm? = null
        try {
            realm = Realm.getDefaultInstance()
            job(AddressSaver(realm))
        } catch (e: Exception) {
            Logger.tag(TAG).error(e.localizedMessage ?: e.message ?: "Error")
        } finally {
            realm?.close()
        }
    }

    private fun runTransaction(transaction: (dao: AddressSaver) -> Unit, realm: Realm) {
        transaction(AddressSaver(realm))
    }

    private fun onTransactionSuccess(name: String?, realm: Realm, onSuccess: (() -> Unit)?) {
        Logger.tag(TAG).info("async - ${prefixOf(name)}success")
        realm.close()
        onSuccess?.invoke()
    }

    private fun onTransactionError(name: String?, realm: Realm, onError: ((Throwable) -> Unit)?, e: Throwable) {
        Logger.tag(TAG).error("async - ${prefixOf(name)}${e.message}")
        realm.close()
        onError?.invoke(e)
    }

    fun executeAsync(transaction: (dao: AddressSaver) -> Unit, onSuccess: (() -> Unit)? = null, onError: ((Throwable) -> Unit)? = null, name: String? = null) {
        // This instance stays open until the success or error callback closes it. The transaction
        // lambda gets its own instance as it.
        val realm = Realm.getDefaultInstance()
        realm.executeTransactionAsync(
            { runTransaction(transaction, it) },
            { onTransactionSuccess(name, realm, onSuccess) },
            { onTransactionError(name, realm, onError, it) },
        )
    }

    suspend fun startAndCloseRealmInstanceTransactionAwait(
        transaction: (dao: AddressSaver) -> Unit,
        onSuccess: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        name: String? = null,
    ) {
        val realm = Realm.getDefaultInstance()
        try {
            // On failure the function logs, closes Realm, calls onError and returns, so the
            // success steps never run.
            realm.executeTransactionAwait { transaction(AddressSaver(it)) }
        } catch (e: Exception) {
            Logger.tag(TAG).error("async - ${prefixOf(name)}${e.message}")
            realm.close()
            onError?.invoke(e)
            return
        }
        Logger.tag(TAG).info("async - ${prefixOf(name)}success")
        realm.close()
        onSuccess?.invoke()
    }

    /**
     * A name of "sync" gives log lines such as "async - sync - success", and null gives "async -
     * success".
     */
    private fun prefixOf(name: String?): String {
        return if (name == null) {
            ""
        } else {
            "$name - "
        }
    }
}
