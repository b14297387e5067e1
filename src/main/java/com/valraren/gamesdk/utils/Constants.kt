/*
 * Holds compile-time strings and numbers shared across the SDK. These are request codes,
 * preference keys, account-type tags, API call tags, screen and dialog tags, server error codes
 * and two input-validation regexes. Only OS_VERSION reads the device at runtime, and two keys are
 * mutable vars rather than constants.
 */
package com.valraren.gamesdk.utils

import android.os.Build

object Constants {
    /**
     * Built once, when the object is first touched, by joining manufacturer, model and release
     * with single spaces; for example "acme", "X1" and "13" give "acme X1 13".
     */
    val OS_VERSION = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE

    /**
     * Integer request codes with distinct values, so a result handler can tell the purchase flow
     * from the login flow.
     */
    const val RC_REQUEST_IAP = 10001
    const val RC_REQUEST_LOGIN = 10024
    const val LAST_DIGITS = "com.valraren.last.digits"

    /**
     * Tags for the kinds of web page to show.
     */
    const val TOS = "tos"
    const val PRIVACY = "privacy"
    const val WEB_LINK = "link"

    /**
     * Tags naming each supported login or account type.
     */
    const val FACEBOOK_ACCOUNT = "facebook"
    const val GOOGLE_ACCOUNT = "google"
    const val SPLAY_ACCOUNT = "splay_account"
    const val SPLAY_MOBILE = "splay_mobile"
    const val GUEST_ACCOUNT = "guest_account"

    /**
     * Generic failure tags, one for transport errors and one for response parsing.
     */
    const val CONNECTION_ERROR = "connection_error"
    const val JSON_EXCEPTION = "json_exception"

    /**
     * Short string tags identifying each API call, not endpoint paths or URLs.
     */
    const val API_SPLAY_LOGIN = "api_splay_login"
    const val API_FB_LOGIN = "api_facebook_login"
    const val API_GG_LOGIN = "api_google_login"
    const val API_GUEST_LOGIN = "api_guest_login"
    const val API_GET_BALANCE = "api_get_balance"
    const val API_REGISTER_ACCOUNT = "api_register_account"
    const val API_CONFIRM_MOBILE = "api_confirm_mobile"
    const val API_REGISTER_MOBILE = "api_register_mobile"
    const val API_LOG_IAP = "api_log_iap"
    const val API_SUBMIT_ISSUE = "api_submit_issue"
    const val API_UPLOAD_IMAGE = "api_upload_image"
    const val API_RESET_PASS_MOBILE = "api_reset_pass_mobile"
    const val API_RESET_PASS_EMAIL = "api_reset_pass_email"
    const val API_GET_USER_INFO = "api_user_info"
    const val API_GET_SUPPORT_INFO = "api_support_info"
    const val API_CHECK_LAST_DIGIT = "api_check_last_digit"
    const val API_GET_WEB_PURCHASES = "api_get_w_purchases"
    const val API_SAVE_WEB_PURCHASES = "api_save_w_purchases"
    const val API_LOG_OUT = "api_log_out"
    const val API_SPLAY_PAYMENT = "api_pay_splay"
    const val API_GET_INVITED_FB_LIST = "api_get_invited_fb"
    const val API_SAVE_INVITED_LIST = "api_save_invited_list"
    const val API_GET_ANNOUNCEMENT = "api_announcement"
    const val API_REGISTER_GUEST_LOGIN = "api_register_guest_login"
    const val API_VERIFY_OTP = "api_verify_otp"
    const val API_CHECK_DEVICE = "api_check_device"
    const val API_GET_CONFIG = "api_get_config"


    /**
     * Tags for the in-app billing query and consume steps.
     */
    const val QUERY_IAP = "query_iap"

    const val CONSUME_IAP = "consume_iap"

    /**
     * Keys carry a package-style prefix so they stay distinct from other apps' extras or broadcast
     * names.
     */
    const val SPLAY_TRANSACTION_RESULT = "com.valraren.gamesdk.transaction.result"
    const val SPLAY_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"
    /**
     * Server error codes are negative integers.
     */
    const val ERROR_CODE_LIMITED_SERVICE = -102
    const val ERROR_CODE_MOBILE_NOT_ACTIVE = -701
    const val ERROR_CODE_MOBILE_EXISTED = -700
    const val ERROR_CODE_PRE_RELEASE = -303

    /**
     * Tags naming registration, login and recovery screens, dialogs and fragments.
     */
    const val SCREEN_ACCOUNT_REGISTER = "account_register"
    const val SCREEN_DUPLICATE_USERNAME = "duplicate_username"
    const val SCREEN_MOBILE_REGISTER = "mobile_register"
    const val SCREEN_CONFIRM_MOBILE = "confirm_mobile"
    const val SCREEN_REGISTER_SUCCESS = "register_success"
    const val ERROR_SUGGESTION_EMPTY = "suggestion_names_empty"
    const val ERROR_STRING = "com.splay.gamesdk.error"
    const val SCREEN_MISSING_INFO = "missing_info_account"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_FORGOT_PASSWORD1 = "forgot_password_1"
    const val SCREEN_FORGOT_PASSWORD2 = "forgot_password_2"
    const val SCREEN_FORGOT_PASSWORD3 = "forgot_password_3"
    const val SCREEN_LOGIN = "login"
    const val SCREEN_GUEST_LOGIN_INFO = "guest_account_info"
    const val SCREEN_GUEST_LOGIN_REGISTER = "guest_login_register"
    const val DIALOG_GUEST_ACC_PAYMENT = "guest_account_payment_dialog"
    const val DIALOG_GUEST_ACC = "guest_account_dialog"
    const val DIALOG_UDPATE_ACC = "update_account_dialog"
    const val DIALOG_LOCKED_ACC = "locked_account_dialog"
    const val FRAGMENT_PAYMENT = "frag_payment"
    const val FRAGMENT_GUEST_REGISTER = "frag_guest_register"
    const val FRAGMENT_NAME = "fragment_name"
    const val SCREEN_SUPPORT_DIALOG = "support_dialog"
    const val SCREEN_IAP = "iap"

    /**
     * Login error codes.
     */
    const val ERROR_CODE_WRONG_PASSWORD = -53
    const val ERROR_CODE_SESSION_EXPIRED = -2
    const val ERROR_CODE_ACCOUNT_NOT_ACTIVE = -49

    const val ERROR_CODE_EMAIL_NOT_ACTIVE = -48
    const val ERROR_CODE_LOCKED_ACCOUNT = -48
    const val ERROR_CODE_DUPLICATED_ACCOUNT = -30

    /**
     * Storage keys for session and credential data, prefixed like the transaction keys.
     */
    const val OTP = "com.valraren.otp"
    const val SPLAY_USER_SESSION = "com.valraren.gamesdk.user"
    const val SPLAY_LOGIN_METHODS = "com.valraren.gamesdk.login.methods"
    const val SPLAY_USER_PHONE_CCP = "com.valraren.gamesdk.user_phone.cpp"
    const val SPLAY_USER_NAME = "com.valraren.gamesdk.user_name"
    const val SPLAY_USER_PW = "com.valraren.gamesdk.user_pw"
    const val ORDER_ID = "order_id"
    const val PRODUCT_ID = "product_id"
    const val CLICK_FLOAT_BUTTON = "float_button"
    const val SUCCESS = "success"
    const val ERROR = "error"
    const val CALL_BACK = "call_back"
    const val EMPTY_STRING = ""
    /**
     * Anchored pattern for 4 to 30 ASCII letters or digits only; "abc1" matches, "ab" is too short
     * and "user_1" fails on the underscore.
     */
    const val REGEX_USERNAME = "^[A-Za-z0-9]{4,30}$"
    /**
     * Two lookaheads demand at least one letter and one digit, and the class then allows letters,
     * digits and the listed punctuation for 6 to 32 characters; "abc123" matches, "abcdef" fails.
     * Each \$ is Kotlin's escape for a literal dollar, so the regex engine receives $.
     */
    const val REGEX_PW = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
    const val SPLAY_USER_ID: String = "com.valraren.gamesdk.user_id"
    const val SUPPORT_FOOTER = "support_footer"
    /**
     * Declared var, not const, so any code can reassign these keys at runtime.
     */
    var SPLAY_PROFILE_UPDATE: String = "com.valraren.gamesdk.create.fast_login"
    var SPLAY_VIEW_GUEST_LOGIN_PROFILE: String = "com.valraren.gamesdk.view.fast.login.profile"
    const val SPLAY_USER_NAME_LIST: String = "com.valraren.gamesdk.user_name.list"
}
