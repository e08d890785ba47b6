package io.veldetra.user

/**
 * مشخص کردن جنس کاربر
 */
enum class Gender(internal val genderValue: Int) {
    /**
     * زن
     */
    FEMALE(0),

    /**
     * مرد
     */
    MALE(1)
}
