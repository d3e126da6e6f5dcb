// Stand-in for Realm Java's Kotlin extension (written for this project, not Realm's code).
package io.realm.kotlin

import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Runs the transaction on [context] (a background thread by default) with its own Realm handle and
 * resumes when it is committed; a failure is rethrown to the caller. The main thread sees the
 * commit on its next notification pass, or at once after refresh().
 */
suspend fun Realm.executeTransactionAwait(
    context: CoroutineContext = Dispatchers.IO,
    transaction: (realm: Realm) -> Unit,
) {
    check(!isClosed) { "This Realm instance has already been closed, making it unusable." }
    // By default this runs on Dispatchers.IO; Realm's own default context is its single write
    // executor.
    withContext(context) {
        Realm.getDefaultInstance().use { it.executeTransaction { realm -> transaction(realm) } }
    }
}
