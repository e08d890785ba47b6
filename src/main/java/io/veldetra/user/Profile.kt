/*
 * Holds a user profile as read-only strings plus an optional gender, and it is put together with
 * the nested Builder. The builder keeps private mutable fields that default to empty strings and a
 * null gender. Each setter assigns its value and returns the same builder so calls can chain.
 * build copies the current values into a new Profile, so later setter calls leave profiles that
 * were already built unchanged. No value is checked or reformatted.
 */
package io.veldetra.user

/**
 * مدل پروفایل
 */
class Profile(email: String,
              mobile: String,
              name: String,
              family: String,
              birthDate: String,
              timeZone: String,
              gender: Gender?) {

    /**
     * Each property stores its constructor argument as given, so an email or birthDate is not
     * checked for format.
     */
    val email = email
    val mobile = mobile
    val name = name
    val family = family
    val birthDate = birthDate
    val timeZone = timeZone
    /**
     * This is null when the builder never set a gender or set it to null.
     */
    val gender = gender

    /**
     * As a data class, two builders holding equal field values compare equal and share a hashCode.
     */
    data class Builder(
        private var email: String = "",
        private var mobile: String = "",
        private var name: String = "",
        private var family: String = "",
        private var birthDate: String = "",
        private var timeZone: String = "",
        private var gender: Gender? = null
    ) {

        /**
         * ثبت پست الکترونیک
         */
        fun email(value: String): Builder {
            email = value
            // This returns the same builder, not a copy, so chained calls all change one object.
            return this
        }

        /**
         * ثبت شماره تلفن
         */
        fun mobile(value: String): Builder {
            mobile = value
            return this
        }

        /**
         * ثبت نام
         */
        fun name(value: String): Builder {
            name = value
            return this
        }

        /**
         * ثبت نام خانوادگی
         */
        fun family(value: String): Builder {
            family = value
            return this
        }

        /**
         * ثبت تاریخ تولد
         */
        fun birthDate(value: String): Builder {
            birthDate = value
            return this
        }

        /**
         * ثبت منطقه زمانی
         */
        fun timeZone(value: String): Builder {
            timeZone = value
            return this
        }

        /**
         * ثبت جنس
         */
        fun gender(value: Gender?): Builder {
            // Passing null clears a gender set earlier.
            gender = value
            return this
        }

        /**
         * ایجاد آبجکت پروفایل
         *
         * @return یک نمونه آبجکت پروفایل
         */
        fun build(): Profile {
            // build can be called repeatedly: building, then calling email("x"), then building
            // again gives two profiles that differ only in email.
            return Profile(email, mobile, name, family, birthDate, timeZone, gender)
        }

    }
}
