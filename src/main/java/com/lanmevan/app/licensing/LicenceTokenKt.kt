/*
 * Holds the product name tokens must claim, the licence-code pattern and two version-number
 * patterns.
 */
@file:JvmName("LicenceTokenKt")

package com.lanmevan.app.licensing

const val ANDROID_LICENSE_PRODUCT = "GEO3NEX_ANDROID"

val LICENCE_CODE = Regex("GNX(?:-[A-HJ-NP-Z2-9]{5}){5}")

internal val VERSION = Regex("[0-9]{1,3}(\\.[0-9]{1,5}){1,3}")

internal val MAX_VERSION = Regex("[0-9]{1,3}(\\.[0-9]{1,5})?")
