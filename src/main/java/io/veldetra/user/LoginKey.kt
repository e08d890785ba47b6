package io.veldetra.user

/**
 * کلید ورود
 */
enum class LoginKey(internal val loginKey: String) {
    /**
     * پست الکترونیک
     */
    EMAIL("email"),

    /**
     * شماره تلفن همراه
     */
    MOBILE("mobile")
}
