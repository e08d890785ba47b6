/*
 * Supplies identifiers: getHuid stringifies the IdManager instance id for two fixed constants,
 * while randomUuid returns a fresh random UUID.
 */
package io.veldetra.utils.crypto

import io.veldetra.utils.crypto.identity.IdManager

import java.util.UUID

object UniqueIdProvider {
    fun getHuid(): String {
        return "" + IdManager.getInstance(HUID_KEY, HUID_PASS).id
    }

    fun randomUuid(): String {
        return UUID.randomUUID().toString()
    }

    private const val HUID_KEY = "CBK_UID_KEY"
    private const val HUID_PASS = "CBK_UID_PASS"
}
