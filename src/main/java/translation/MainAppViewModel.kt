/*
 * Holds the per-app translation state for the UI and writes translation results and
 * show-translation choices into Realm. translate marks items as in progress, asks the provider on
 * the view model's scope, stores each result on its message or sheet, and then unmarks the items.
 * Both onTranslationEvent and store go through show, which sets the canShowOriginal flag. The
 * preference values are read once at construction, so later preference changes only take effect in
 * a new view model.
 */
package translation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mirivia.lessines.R
import io.realm.Realm
import io.realm.RealmList
import kotlinx.coroutines.launch
import model.Message
import model.Translation
import model.TranslationResult
import models.Product2
import queries.RealmQueries
import translationmodel.TranslationEvent
import translationmodel.TranslationItem
import java.util.Locale

/**
 * The app-wide state shared by the screens of AppActivity: whether the installed app offers
 * translations, its content language, and the messages and sheets being translated. Translations
 * are stored on their message or sheet; a failed one is stored without text, with a line saying so
 * (its transliteration), which the binder shows beside a retry button.
 */
class MainAppViewModel(application: Application) : AndroidViewModel(application) {
    private val provider: TranslateProvider = TranslateProviderRelease()
    /**
     * Reads only the first stored preference and copies its translation flag and language out as a
     * pair before the Realm closes.
     */
    private val preference = Realm.getDefaultInstance().use { realm ->
        RealmQueries.appPreferenceQuery(realm).findFirst()?.let { it.translationEnabled to it.language }
    }
    /**
     * Items still waiting for a provider answer.
     */
    private val translating = MutableLiveData<Set<TranslationItem>>(emptySet())

    val isPremium: LiveData<Boolean> = MutableLiveData(preference?.first ?: false)
    /**
     * An empty or missing language falls back to the device's default locale.
     */
    val locale: LiveData<Locale> = MutableLiveData(preference?.second?.takeIf { it.isNotEmpty() }?.let { Locale(it) } ?: Locale.getDefault())
    val translatingItems: LiveData<Set<TranslationItem>> = translating

    /** Asks for the translations, stores them and shows them in place of the originals. */
    fun translate(items: Set<TranslationItem>) {
        // Items are marked before the request so the UI reflects it at once, and because this is a
        // set, items already in progress are not added twice.
        translating.value = translating.value.orEmpty() + items
        viewModelScope.launch {
            // The coroutine suspends on viewModelScope, which runs on the main thread; where the
            // provider does its work is up to the provider.
            val results = provider.translate(items)
            // All results are written in one transaction on the main thread.
            Realm.getDefaultInstance().use { realm -> realm.executeTransaction { r -> results.forEach { store(r, it) } } }
            // Removes only this call's items, so the items of an overlapping call stay marked.
            translating.value = translating.value.orEmpty() - items
        }
    }

    fun onTranslationEvent(e: TranslationEvent) {
        // Only sets the display flag on the message or sheet; an unknown id changes nothing.
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction { r -> show(r, e) } }
    }

    private fun show(realm: Realm, e: TranslationEvent) {
        when (e) {
            is TranslationEvent.Message -> message(realm, e.id)?.canShowOriginal = e.showTranslation
            is TranslationEvent.Sheet -> sheet(realm, e.id)?.canShowOriginal = e.showTranslation
        }
    }

    private fun store(realm: Realm, result: TranslationResult) {
        val item = result.translationItem
        // If the message or sheet is missing, the method returns without storing anything.
        val translations: RealmList<Translation> = when (item) {
            is TranslationItem.Message.Text -> message(realm, item.id)?.textTranslations
            is TranslationItem.Message.Subject -> message(realm, item.id)?.subjectTranslations
            is TranslationItem.Sheet.Description -> sheet(realm, item.id)?.descriptionTranslations
            is TranslationItem.Sheet.Title -> sheet(realm, item.id)?.titleTranslations
        } ?: return
        val request = item.translation
        // A stored translation with the same source and target languages is reused, so a retry
        // updates it instead of adding a second entry.
        val stored = translations.firstOrNull { it.sourceLanguage == request.originalLanguage && it.targetLanguage == request.targetLanguage }
        val translation = stored ?: Translation().also { it.sourceLanguage = request.originalLanguage; it.targetLanguage = request.targetLanguage }
        // A failure clears any earlier text, and a success stores the new text.
        translation.translatedText = (result as? TranslationResult.Success)?.translatedText
        // On failure the transliteration field carries the failure line; on success it is cleared.
        translation.transliteration = if (result is TranslationResult.Failure) getApplication<Application>().getString(R.string.translation_failed) else null
        if (stored == null) translations.add(translation)
        // Every stored result, success or failure, switches its message or sheet to showing the
        // translation.
        show(realm, if (item is TranslationItem.Message) TranslationEvent.Message(item.id, true) else TranslationEvent.Sheet(item.id, true))
    }

    /**
     * Looks a message up by id and returns null when there is none.
     */
    private fun message(realm: Realm, id: String) = realm.where(Message::class.java).equalTo("id", id).findFirst()

    /**
     * Looks a sheet up by id and returns null when there is none.
     */
    private fun sheet(realm: Realm, id: String) = realm.where(Product2::class.java).equalTo("id", id).findFirst()
}
