/*
 * Push services a device token can come from, each with its pushType code.
 */
package io.veldetra.callback.push.provider

/**
 * The service that delivers the device's push messages, sent as pushType.
 */
enum class PushProvider(val pushType: String) {
    FIREBASE("fcm"),
    HUAWEI("hms"),
}
