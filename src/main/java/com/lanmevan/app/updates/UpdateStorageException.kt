/*
 * Marks a failure by type alone: an IOException carrying no message or cause.
 */
package com.lanmevan.app.updates

import java.io.IOException

class UpdateStorageException : IOException()
