package sdk.http

/**
 * this class has all of supported methods of http protocol
 * like Get, post, put, patch, delete
 */
enum class HttpMethod(val type: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    DELETE("DELETE");

    companion object {
        /**
         * return request method by string, POST if it is unknown
         */
        @JvmStatic
        fun fromString(reqType: String): HttpMethod {
            // Matching is exact and case-sensitive: "get", an empty string or any unknown value
            // falls through to POST, so this never fails.
            if (reqType == GET.type)
                return GET
            else if (reqType == PUT.type)
                return PUT
            else if (reqType == PATCH.type)
                return PATCH
            else if (reqType == DELETE.type)
                return DELETE

            return POST
        }
    }
}
