package model

import io.realm.RealmList
import io.realm.RealmObject

/**
 * The installed app's settings, one per app id. updateTime is the time of the last install or
 * update, in seconds; 0 means not installed yet.
 */
open class AppPreference : RealmObject() {
    var id: Long = 0
    var updateTime: Long = 0
    var language: String = ""
    var name: String = ""
    var languages: RealmList<String> = RealmList()
    var notificationKey: String = ""
    var headerStyle: String = ""
    var userConnectionRequired: Boolean = false
    var notificationColor: String = "#000000"
    var mainColor: String? = null
    var userId: Long = 0
    var paymentsCatalogMode: Boolean = false
    var paymentsCatalogModeNotice: String? = null
    var showGoToCart: Boolean = false
    var categoryDisplayMode: String = ""
    var messagesEnabled: Boolean = false
    var favoritesEnabled: Boolean = false
    var recentSheetsEnabled: Boolean = false
    var appImageUrl: String = ""
    var themeTaxonomyKey: String? = null
    var activityTypeTaxonomyKey: String? = null
    var organisationTypeTaxonomyKey: String? = null
    /** Whether the messages and sheets offer their translation. */
    var translationEnabled: Boolean = true
    /** HHmm: a time before it still belongs to the day before (nights of events); 0 = midnight. */
    private var startWeek: Int = 0

    fun startWeek(): Int = startWeek
}
