/*
 * Builds POST requests for the server's endpoints, one method per endpoint. Each method joins the
 * base URL with a path and a list of name-value pairs and passes them to Fuel's shared
 * FuelManager. Every method returns the Fuel Request without running it, so the caller decides
 * when to execute it and how to read the response. Many methods add the device's default-locale
 * language, and AppApi itself keeps no state beyond its constants.
 */
package app.api

import android.os.Build
import logging.Logger
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.DataPart
import java.util.Locale

object AppApi {
    /**
     * Tag under which every method logs either its URL or its request through Logger.
     */
    private val TAG = "MobileSuiteRequest"
    /**
     * Sent as app_version by most methods; deleteUser, sendSurveyResults and postForm do not add
     * it themselves.
     */
    private val APP_VERSION: String = "5.18.6"
    // The server's base URL, read on each call from the setting "app.api.url".
    private val BASE_URL: String get() = System.getProperty("app.api.url", "https://www.mobilesuite.example")

    /**
     * Posts the email, new password and verification code as form fields; like login and register,
     * it logs only the URL, not the request with its parameters.
     */
    fun changePassword(
        email: String,
        newPassword: String,
        verificationCode: String,
        appId: String
    ): Request {
        val url = "$BASE_URL/api/user/change_password"
        // device_language is read from the JVM default locale at call time, for example "fr" under
        // a French locale, not from an argument.
        val params = listOf(
            "email" to email,
            "password" to newPassword,
            "verification_code" to verificationCode,
            "device_language" to Locale.getDefault().language,
            "app_id" to appId,
            "app_version" to APP_VERSION
        )

        // post encodes these pairs as a URL-encoded form body. The request is only built here, and
        // nothing goes over the network until the caller asks for a response.
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(url)

        return request
    }

    /**
     * Fixes update at "0"; fetchPlatformApps calls the same /api/apps path with a caller-given
     * update value and a platform field instead of app_id.
     */
    fun fetchApps(appId: String): Request {
        val url = "$BASE_URL/api/apps"
        val params = listOf(
            "update" to "0",
            "app_id" to appId,
            "app_version" to APP_VERSION
        )

        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun fetchAppInfo(
        appId: String,
        updateTimeInSeconds: String,
        lang: String,
        width: String,
        userId: String?,
        orderHistory: Boolean,
        externalDb: String?,
        installDate: String
    ): Request {

        // The list is mutable because user_id, order_history and external_db are appended only
        // when they apply; the support_* flags are sent as "1" on every call, and no argument
        // turns them off.
        val params = mutableListOf(
            "app_id" to appId,
            "update" to updateTimeInSeconds,
            "lang" to lang,
            "width" to width,
            "support_products" to "1",
            "support_html" to "1",
            "support_multifencing" to "1",
            "support_schedules" to "1",
            "support_placenames" to "1",
            "support_html_messages" to "1",
            "support_multidates" to "1",
            "support_logs" to "1",
            "install_date" to installDate,
            "app_version" to APP_VERSION
        )
        // order_history depends on a user. With userId null, orderHistory true adds nothing; with
        // userId "42" and orderHistory true, user_id=42 and order_history=1 are both appended.
        userId?.let {
            params.add("user_id" to it)

            if (orderHistory) {
                params.add("order_history" to "1")
            }
        }

        // A null externalDb leaves external_db out entirely rather than sending an empty value.
        externalDb?.let {
            params.add("external_db" to externalDb)
        }

        val url = "$BASE_URL/api/app"
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    /**
     * Sends the fixed platform value "lessines" instead of an app_id; updateTimeInSeconds is
     * passed through as the caller's string unchanged.
     */
    fun fetchPlatformApps(updateTimeInSeconds: String): Request {
        val url = "$BASE_URL/api/apps"
        val params = listOf(
            "update" to updateTimeInSeconds,
            "platform" to "lessines",
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    /**
     * Sends the app id, the caller's update timestamp and the machine name as given, with no
     * formatting done here.
     */
    fun checkUpdate(appId: String, updateTimeInSeconds: String, machineName: String): Request {
        val url = "$BASE_URL/api/update"
        val params = listOf(
            "app_id" to appId,
            "update" to updateTimeInSeconds,
            "machine_name" to machineName,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    /**
     * Only the URL is logged here, not the request with its email and password fields.
     */
    fun login(email: String, password: String, appId: String): Request {
        val url = "$BASE_URL/api/user/login"
        val params = listOf(
            "email" to email,
            "password" to password,
            "device_language" to Locale.getDefault().language,
            "app_id" to appId,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(url)
        return request
    }

    /**
     * Identifies the user by the id alone; no password field is sent.
     */
    fun loginWithId(id: String, appId: String): Request {
        val url = "$BASE_URL/api/user/login_with_id"
        val params = listOf(
            "id" to id,
            "device_language" to Locale.getDefault().language,
            "app_id" to appId,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    /**
     * content_language comes from the caller while device_language comes from the default locale,
     * so the two values can differ.
     */
    fun recoverPassword(email: String, contentLanguage: String, appId: String): Request {
        val url = "$BASE_URL/api/user/recover"
        val params = listOf(
            "email" to email,
            "content_language" to contentLanguage,
            "device_language" to Locale.getDefault().language,
            "app_id" to appId,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun register(
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        appId: String,
        contentLanguage: String
    ): Request {
        // firstName and lastName go out as firstname and lastname; as in login, only the URL is
        // logged.
        val url = "$BASE_URL/api/user/register"
        val params = listOf(
            "email" to email,
            "password" to password,
            "lastname" to lastName,
            "firstname" to firstName,
            "content_language" to contentLanguage,
            "device_language" to Locale.getDefault().language,
            "app_id" to appId,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(url)
        return request
    }

    fun requestUserData(userId: String, email: String, appId: String): Request {
        val url = "$BASE_URL/api/user/request_data"
        // Unlike the other user endpoints, this one sends the locale code under the name language,
        // not device_language.
        val params = listOf(
            "user_id" to userId,
            "email" to email,
            "app_id" to appId,
            "language" to Locale.getDefault().language,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    /**
     * Sends user_id only; neither app_id nor app_version is included.
     */
    fun deleteUser(userId: String): Request {
        val url = "$BASE_URL/api/user/delete"
        val params = listOf(
            "user_id" to userId
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    /**
     * Builds a multipart upload in which the pairs in list become form fields and each DataPart is
     * attached as a file part; an empty files list yields a request with fields only.
     */
    fun postForm(list: List<Pair<String, String>>, files: List<DataPart>): Request {
        val url = "$BASE_URL/api/form"

        var request = FuelManager.instance.upload(url, Method.POST, list)
        // The files list is spread into add's vararg, and the returned request is reassigned so
        // the logged and returned value is the one with the files added.
        request = request.add(*files.toTypedArray())
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun placeOrder(
        appId: String,
        lang: String,
        userId: String,
        isPayment: Boolean,
        shippingId: String,
        items: String,
        note: String,
        cartTotal: String,
        total: String,
        street: String,
        street2: String,
        zipCode: String,
        city: String,
        country: String,
        firstName: String,
        lastName: String,
        phoneNumber: String,
        locale: String
    ): Request {
        // isPayment picks both the path and payment_type: true gives /api/order/pay with "in_app",
        // and false gives /api/order/removal with "removal".
        val url = if (isPayment) {
            "$BASE_URL/api/order/pay"
        } else {
            "$BASE_URL/api/order/removal"
        }
        // Items, totals and address fields are sent as the caller's strings with no checking here;
        // street and street2 go out as address and address2.
        val params = listOf(
            "platform" to "lessines",
            "app_version" to APP_VERSION,
            "app_id" to appId,
            "lang" to lang,
            "user_id" to userId,
            "shipping_id" to shippingId,
            "note" to note,
            "cart_total" to cartTotal,
            "total" to total,
            "payment_type" to if (isPayment) "in_app" else "removal",
            "address" to street,
            "address2" to street2,
            "zipcode" to zipCode,
            "city" to city,
            "country" to country,
            "firstname" to firstName,
            "lastname" to lastName,
            "phone" to phoneNumber,
            "items" to items,
            "locale" to locale,
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun sendStats(
        appId: String,
        uuid: String,
        dpi: String,
        lang: String,
        userId: String,
        items: String
    ): Request {
        val url = "$BASE_URL/api/stats/results"
        // Besides the caller's values, attaches the device model and Android release string from
        // Build and the fixed platform value "android".
        val params = listOf(
            "app_id" to appId,
            "user_id" to userId,
            "uuid" to uuid,
            "dpi" to dpi,
            "lang" to lang,
            "items" to items,
            "model" to Build.MODEL,
            "platform" to "android",
            "platform_version" to Build.VERSION.RELEASE,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun sendSurveyResults(
        appId: String,
        uuid: String,
        userId: String,
        items: String
    ): Request {
        val url = "$BASE_URL/api/surveys/results"
        // Sends only the four caller values; no app_version, locale or device details are added.
        val params = listOf(
            "app_id" to appId,
            "user_id" to userId,
            "uuid" to uuid,
            "items" to items
        )

        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun checkEmailAvailability(email: String): Request {
        val url = "$BASE_URL/api/user/availability"
        // Sends the email and app_version only, with no app_id.
        val params = listOf(
            "email" to email,
            "app_version" to APP_VERSION
        )

        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }

    fun getUserData(userId: String, appId: String): Request {
        val url = "$BASE_URL/api/user/data"
        // The userId argument is sent under the name id, as loginWithId does.
        val params = listOf(
            "id" to userId,
            "device_language" to Locale.getDefault().language,
            "app_id" to appId,
            "app_version" to APP_VERSION
        )
        val request = FuelManager.instance.post(url, params)
        Logger.tag(TAG).log(request.toString())
        return request
    }
}
