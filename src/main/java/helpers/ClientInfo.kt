package helpers

import java.util.Locale

/** The client's locale as the server takes it with an order, for example "fr-BE". */
object ClientInfo {
    fun get(): String = Locale.getDefault().toLanguageTag()
}
