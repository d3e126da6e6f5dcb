/*
 * Binds one translation view for a message or a sheet (Product2) and builds the translation
 * requests behind its buttons. bindMessage and bindSheet read the premium flag and locale from
 * MainAppViewModel, resolve the text to show, then pass it to bindTranslationState. They also pass
 * callbacks that compare the item's translation lists with the device language and call translate
 * or onTranslationEvent on the view model. bindTranslationState sets which of the show-original
 * button, progress bar and translation container are visible from those inputs. applyAccentColor
 * tints the same views, and pickTranslation picks translated text for the device language or falls
 * back to the original.
 */
package app.helpers

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.mirivia.lessines.R
import content.TranslationText
import databinding.TranslationBinding
import htmlimage.HtmlImageGetter
import io.realm.RealmList
import java.util.Locale
import model.Message
import models.Product2
import model.Translation
import translation.MainAppViewModel
import translationmodel.TranslationEvent
import translationmodel.TranslationItem
import translationmodel.TranslationRequest
import utils.DimensionUtils
import util.MessageTextResolver
import util.SheetTextResolver

/**
 * Holds no state of its own; every call works only on its arguments and the binding it is given.
 */
object MessageTranslationBinder {

    // Shows the text and the switch between the original and the translated text.
    private fun bindTranslationState(
        binding: TranslationBinding,
        sourceLanguage: String?,
        deviceLanguage: String,
        text: TranslationText,
        translations: RealmList<Translation>,
        canShowOriginal: Boolean,
        translationEnabled: Boolean,
        formatMessage: ((String) -> String)?,
        isTranslatingMessage: Boolean,
        onTranslateMessage: (String, String) -> Unit,
        onRetryTranslateMessage: (String, String) -> Unit,
        onShowOriginalChanged: (Boolean) -> Unit
    ) {
        // Both listeners are cleared first because the branches below set them again only in some
        // cases. A binding reused for another item would otherwise keep handlers that call the
        // previous item's callbacks.
        binding.buttonRetry.setOnClickListener(null)
        binding.buttonShowOriginal.setOnClickListener(null)

        // Every link tapped in the HTML text goes to openTranslationUrl.
        binding.textHtml.setOnClickATagListener { widget: View?, spannedText: String?, href: String? ->
            this.openTranslationUrl(binding, widget, spannedText, href)
        }
        // The formatter applies only to the resolved text shown here, not to the transliteration
        // below. bindMessage passes null, so message text is shown unchanged.
        val messageText = formatMessage?.invoke(text.text) ?: text.text
        binding.textHtml.setHtml(messageText, HtmlImageGetter(binding.textHtml))

        // All four direction settings come from the shown text's locale. For example, a locale of
        // "ar" gives right-to-left and "en" gives left-to-right, so the button and text follow the
        // language actually displayed.
        binding.root.layoutDirection = TextUtils.getLayoutDirectionFromLocale(text.locale)
        binding.buttonShowOriginal.layoutDirection = TextUtils.getLayoutDirectionFromLocale(text.locale)
        binding.textHtml.layoutDirection = TextUtils.getLayoutDirectionFromLocale(text.locale)
        binding.textHtml.textDirection = if (TextUtils.getLayoutDirectionFromLocale(text.locale) == View.LAYOUT_DIRECTION_LTR) {
            View.TEXT_DIRECTION_LTR
        } else {
            View.TEXT_DIRECTION_RTL
        }

        run {
            // The translation controls appear only when translation is enabled, the source
            // language is known and it differs from the device language. For example, source "fr"
            // with device "en" passes, while source "en" with device "en" falls to the final else.
            if (translationEnabled && sourceLanguage != null && sourceLanguage != deviceLanguage) {
                // Only the first entry targeting the device language is used; its source language
                // is not checked here.
                val translation = translations.firstOrNull { item -> item.targetLanguage == deviceLanguage }
                // A matching translation exists and the original may be shown, so the button
                // offers a switch back to the original.
                if (canShowOriginal && translation != null) {
                    binding.buttonShowOriginal.text = binding.root.context.getString(R.string.display_the_original)
                    binding.buttonShowOriginal.visibility = View.VISIBLE
                    // While a request for this item is in flight, the progress bar replaces the
                    // translation container. The show-original button stays visible, but it has no
                    // listener in this case because of the clearing above.
                    if (isTranslatingMessage) {
                        binding.progressBar.visibility = View.VISIBLE
                        binding.translationContainer.visibility = View.GONE
                    } else {

                        binding.buttonShowOriginal.setOnClickListener { v: View? ->
                            onShowOriginalClick(onShowOriginalChanged, v)
                        }
                        // The container and the retry handler are shown only when the translation
                        // has a transliteration. Otherwise the container is hidden and retry keeps
                        // no listener.
                        translation.transliteration?.let {
                            binding.translationText.text = it
                            binding.buttonRetry.setOnClickListener { v: View? ->
                                onRetryClick(onRetryTranslateMessage, sourceLanguage, deviceLanguage, v)
                            }

                            binding.translationContainer.visibility = View.VISIBLE
                        } ?: run {
                            binding.translationContainer.visibility = View.GONE
                        }
                        binding.progressBar.visibility = View.GONE
                    }
                } else {
                    // Covers both "no translation yet" and "original may not be shown": the button
                    // asks for a translation, and the progress bar reflects a pending request.
                    binding.progressBar.visibility = if (isTranslatingMessage) View.VISIBLE else View.GONE
                    binding.translationContainer.visibility = View.GONE
                    binding.buttonShowOriginal.text = binding.root.context.getString(R.string.display_the_translation)
                    binding.buttonShowOriginal.visibility = View.VISIBLE
                    binding.buttonShowOriginal.setOnClickListener { v: View? ->
                        onTranslateClick(onTranslateMessage, sourceLanguage, deviceLanguage, v)
                    }
                }
            } else {
                // Translation does not apply, so only the text itself is shown.
                binding.buttonShowOriginal.visibility = View.GONE
                binding.progressBar.visibility = View.GONE
                binding.translationContainer.visibility = View.GONE
            }
        }
        // Always made visible last, which undoes an earlier GONE set on a reused binding.
        binding.root.visibility = View.VISIBLE
    }

    /**
     * Opens the link with ACTION_VIEW. Any exception from startActivity or Uri.parse is swallowed,
     * and the method always returns true.
     */
    private fun openTranslationUrl(binding: TranslationBinding, widget: View?, spannedText: String?, href: String?): Boolean {
        try {
            binding.root.context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(href))
            )
        } catch (_: Exception) {
        }
        return true
    }

    /**
     * Forwards the source and device languages unchanged to the translate callback.
     */
    private fun onTranslateClick(
        onTranslateMessage: (String, String) -> Unit,
        sourceLanguage: String,
        deviceLanguage: String,
        v: View?
    ) {
        onTranslateMessage.invoke(sourceLanguage, deviceLanguage)
    }

    /**
     * Always reports false. In bindMessage and bindSheet this becomes the showTranslation flag of
     * the event, which switches the item back to its original text.
     */
    private fun onShowOriginalClick(
        onShowOriginalChanged: (Boolean) -> Unit,
        v: View?
    ) {
        onShowOriginalChanged.invoke(false)
    }

    /**
     * Forwards the language pair to the retry callback, which sends requests only for parts still
     * missing a translation.
     */
    private fun onRetryClick(
        onRetryTranslateMessage: (String, String) -> Unit,
        sourceLanguage: String,
        deviceLanguage: String,
        v: View?
    ) {
        onRetryTranslateMessage.invoke(sourceLanguage, deviceLanguage)
    }

    /**
     * Returns at most two requests, one for the text and one for the subject, each for a part with
     * no finished translation for this language pair. Equal languages give an empty set. For
     * example, text "Hello " with a blank subject and no translations gives one Text request with
     * originalText "Hello".
     */
    private fun buildMessageTranslationTargets(
        message: Message,
        sourceLanguage: String?,
        deviceLanguage: String?,
    ): Set<TranslationItem.Message> {
        if (sourceLanguage == deviceLanguage) {
            return emptySet()
        }
        val translations = HashSet<TranslationItem.Message>()

        // Text is trimmed, and blank text counts as nothing to translate, so no request is built
        // for it.
        val cleanText = message.text.trim().takeIf { !it.isBlank() }

        if (cleanText != null) {
            // Only an entry with the same source and target and a non-null translatedText counts
            // as done. An entry whose translatedText is null is requested again.
            val existingText = message.textTranslations.any { t ->
                t.sourceLanguage == sourceLanguage &&
                        t.targetLanguage == deviceLanguage &&
                        t.translatedText != null
            }

            if (!existingText) {
                translations.add(
                    TranslationItem.Message.Text(
                        id = message.id,
                        translation = TranslationRequest(
                            originalText = cleanText,
                            originalLanguage = sourceLanguage,
                            targetLanguage = deviceLanguage,
                        ),
                    )
                )
            }
        }

        // The subject follows the same rules as the text, so each part is requested independently.
        val cleanSubject = message.subject.trim().takeIf { !it.isBlank() }

        if (cleanSubject != null) {
            val existingSubject = message.subjectTranslations.any { t ->
                t.sourceLanguage == sourceLanguage &&
                        t.targetLanguage == deviceLanguage &&
                        t.translatedText != null
            }

            if (!existingSubject) {
                translations.add(
                    TranslationItem.Message.Subject(
                        id = message.id,
                        translation = TranslationRequest(
                            originalText = cleanSubject,
                            originalLanguage = sourceLanguage,
                            targetLanguage = deviceLanguage,
                        ),
                    )
                )
            }
        }
        return translations
    }

    /**
     * Same rules as buildMessageTranslationTargets, applied to the sheet's description and name
     * with their own translation lists.
     */
    private fun buildSheetTranslationTargets(
        sheet: Product2,
        sourceLanguage: String?,
        deviceLanguage: String?,
    ): Set<TranslationItem.Sheet> {
        if (sourceLanguage == deviceLanguage) {
            return emptySet()
        }
        val translations = HashSet<TranslationItem.Sheet>()

        val cleanText = sheet.description.trim().takeIf { !it.isBlank() }

        if (cleanText != null) {
            val existingText = sheet.descriptionTranslations.any { t ->
                t.sourceLanguage == sourceLanguage &&
                        t.targetLanguage == deviceLanguage &&
                        t.translatedText != null
            }

            if (!existingText) {
                translations.add(
                    TranslationItem.Sheet.Description(
                        id = sheet.id,
                        translation = TranslationRequest(
                            originalText = cleanText,
                            originalLanguage = sourceLanguage,
                            targetLanguage = deviceLanguage,
                        ),
                    )
                )
            }
        }

        val cleanTitle = sheet.name.trim().takeIf { !it.isBlank() }

        if (cleanTitle != null) {
            val existingTitle = sheet.titleTranslations.any { t ->
                t.sourceLanguage == sourceLanguage &&
                        t.targetLanguage == deviceLanguage &&
                        t.translatedText != null
            }

            if (!existingTitle) {
                translations.add(
                    TranslationItem.Sheet.Title(
                        id = sheet.id,
                        translation = TranslationRequest(
                            originalText = cleanTitle,
                            originalLanguage = sourceLanguage,
                            targetLanguage = deviceLanguage,
                        ),
                    )
                )
            }
        }
        return translations
    }

    /**
     * Binds a message. A message that is not translatable, or has no resolvable text, hides the
     * whole view.
     */
    fun bindMessage(
        message: Message,
        binding: TranslationBinding,
        mainAppViewModel: MainAppViewModel,
    ) {
        if (message.translatable) {
            // Both values are force-unwrapped, so calling this before the view model has a premium
            // flag and locale throws.
            val translationEnabled = mainAppViewModel.isPremium.value!!
            val appLocale = mainAppViewModel.locale.value!!
            // Returning here skips bindTranslationState, which would otherwise make the root
            // visible again.
            val text = MessageTextResolver.resolve(message, translationEnabled, appLocale) ?: run {
                binding.root.visibility = View.GONE
                return
            }
            // The device language comes from Locale.getDefault, not from the view model's locale,
            // which is used only to resolve the text.
            this.bindTranslationState(
                binding = binding,
                sourceLanguage = message.language,
                deviceLanguage = Locale.getDefault().language,
                text = text,
                translations = message.textTranslations,
                canShowOriginal = message.canShowOriginal,
                translationEnabled = mainAppViewModel.isPremium.value!!,
                formatMessage = null,
                isTranslatingMessage = mainAppViewModel.translatingItems.value?.any { item ->
                    item is TranslationItem.Message && item.id == message.id
                } ?: false,
                onTranslateMessage = { sourceLanguage: String, deviceLanguage: String ->
                    if (!message.translatable) Unit else {
                        // An empty set means every non-blank part is already translated for this
                        // pair, or the languages match. In that case the view is switched to the
                        // existing translation instead of sending a request.
                        val translations = this.buildMessageTranslationTargets(message, sourceLanguage, deviceLanguage)
                        if (translations.isNotEmpty()) {
                            mainAppViewModel.translate(translations)
                        } else {
                            mainAppViewModel.onTranslationEvent(TranslationEvent.Message(message.id, true))
                        }
                        Unit
                    }
                },
                onRetryTranslateMessage = { sourceLanguage: String, deviceLanguage: String ->
                    if (!message.translatable) Unit else {
                        // Unlike translate, retry does nothing when no request is needed; it emits
                        // no event.
                        this.buildMessageTranslationTargets(message, sourceLanguage, deviceLanguage).takeIf { it.isNotEmpty() }?.let { mainAppViewModel.translate(it) }
                        Unit
                    }
                },
                onShowOriginalChanged = { showTranslation: Boolean ->
                    if (!message.translatable) Unit else {
                        // The message id and flag are sent to the view model, which owns the
                        // shown/original state.
                        mainAppViewModel.onTranslationEvent(TranslationEvent.Message(message.id, showTranslation))
                        Unit
                    }
                }
            )
        } else {
            binding.root.visibility = View.GONE
            return
        }
    }

    fun bindSheet(
        sheet: Product2,
        binding: TranslationBinding,
        mainAppViewModel: MainAppViewModel,
        formatMessage: ((String) -> String)?,
    ) {
        // Mirrors bindMessage for a sheet, with a caller-supplied formatter for the shown text.
        if (sheet.translatable) {
            val translationEnabled = mainAppViewModel.isPremium.value!!
            val appLocale = mainAppViewModel.locale.value!!
            val text = SheetTextResolver.resolve(sheet, translationEnabled, appLocale) ?: run {
                binding.root.visibility = View.GONE
                return
            }
            this.bindTranslationState(
                binding = binding,
                sourceLanguage = sheet.language,
                deviceLanguage = Locale.getDefault().language,
                text = text,
                translations = sheet.descriptionTranslations,
                canShowOriginal = sheet.canShowOriginal,
                translationEnabled = mainAppViewModel.isPremium.value!!,
                formatMessage = formatMessage,
                isTranslatingMessage = mainAppViewModel.translatingItems.value?.any { item ->
                    item is TranslationItem.Sheet && item.id == sheet.id
                } ?: false,
                onTranslateMessage = { sourceLanguage: String, deviceLanguage: String ->
                    if (!sheet.translatable) Unit else {
                        val translations = this.buildSheetTranslationTargets(sheet, sourceLanguage, deviceLanguage)
                        if (translations.isNotEmpty()) {
                            mainAppViewModel.translate(translations)
                        } else {
                            // As with messages, an empty set switches to the translation already
                            // stored rather than requesting one.
                            mainAppViewModel.onTranslationEvent(TranslationEvent.Sheet(sheet.id, true))
                        }
                        Unit
                    }
                },
                onRetryTranslateMessage = { sourceLanguage: String, deviceLanguage: String ->
                    if (!sheet.translatable) Unit else {
                        this.buildSheetTranslationTargets(sheet, sourceLanguage, deviceLanguage).takeIf { it.isNotEmpty() }?.let { mainAppViewModel.translate(it) }
                        Unit
                    }
                },
                onShowOriginalChanged = { showTranslation: Boolean ->
                    if (!sheet.translatable) Unit else {
                        mainAppViewModel.onTranslationEvent(TranslationEvent.Sheet(sheet.id, showTranslation))
                        Unit
                    }
                }
            )
        } else {
            binding.root.visibility = View.GONE
            return
        }
    }

    /**
     * Tints the show-original button, its start drawable and the progress bar with the accent
     * colour using SRC_ATOP, which keeps each drawable's shape and replaces its colour.
     */
    fun applyAccentColor(binding: TranslationBinding, accentColor: Int) {
        val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            accentColor,
            BlendModeCompat.SRC_ATOP
        )

        // No extra spacing, with a multiplier of 1.2 on the line height.
        binding.textHtml.setLineSpacing(0f, 1.2f)
        binding.buttonShowOriginal.setTextColor(accentColor)
        // Index 0 of compoundDrawablesRelative is the start drawable, so the button must have one
        // set.
        binding.buttonShowOriginal.compoundDrawablesRelative[0].colorFilter = colorFilter

        // The retry button does not use the accent colour. It gets the green action colour,
        // corners rounded at both ends with a 6dp radius, and a 1dp stroke.
        ButtonStyler.applyBackground(
            view = binding.buttonRetry,
            color = ContextCompat.getColor(binding.root.context, R.color.action_button_green),
            whiteFill = false,
            radii = ButtonStyler.buildCornerRadii(isStartRounded = true, isEndRounded = true, radius = DimensionUtils.dpToPx(binding.root.context, 6f).toFloat()),
            strokeWidth = DimensionUtils.dpToPx(binding.root.context, 1f),
        )
        binding.progressBar.indeterminateDrawable.colorFilter = colorFilter
    }

    /**
     * Returns the text to display for an item. Blank text gives null, and the original is returned
     * unless a finished translation for the device language exists.
     */
    fun pickTranslation(
        originalLanguage: String?,
        originalTranslatable: Boolean,
        originalTranslationEnabled: Boolean,
        appLocale: Locale,
        originalText: String,
        translations: RealmList<Translation>,
    ): TranslationText? {
        // Trimmed blank text returns null, which lets callers hide the view.
        val cleanText = originalText.trim().takeIf { !it.isBlank() } ?: return null
        // The original's locale comes from its language code when known, otherwise from the app
        // locale. This locale later sets the text direction.
        val text = originalLanguage?.let { TranslationText(text = cleanText, locale = Locale(it)) }
            ?: TranslationText(text = cleanText, locale = appLocale)

        return when {
            // When the item is not translatable or translation is disabled, the original is
            // returned without looking at the translations.
            !originalTranslatable || !originalTranslationEnabled -> text
            else -> {
                val deviceLocale = Locale.getDefault()
                // Picks the first entry for the device language with a non-null translatedText,
                // ignoring its source language. For example, with device "de" and entries
                // [de→null, de→"Hallo"], it returns "Hallo" with the device locale. With no such
                // entry, it returns the original.
                translations.firstOrNull { it.targetLanguage == deviceLocale.language && it.translatedText != null }
                    ?.translatedText
                    ?.let { translated -> TranslationText(text = translated, locale = deviceLocale) }
                    ?: text
            }
        }
    }
}
