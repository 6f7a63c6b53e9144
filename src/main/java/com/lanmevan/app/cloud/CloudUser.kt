/*
 * Signed-in account identity; its uid selects whose profiles sync.
 */
package com.lanmevan.app.cloud

data class CloudUser(val uid: String, val email: String?, val displayName: String?)
