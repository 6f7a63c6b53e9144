package com.lanmevan.app.ui

import com.lanmevan.app.CogoSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Behaves as the bound, argument-free reference session::dismissSaveMessage.
 */
class DismissSaveMessageRef(
    private val session: CogoSession,
) : FunctionReferenceImpl(0, session, CogoSession::class.java, "dismissSaveMessage", "dismissSaveMessage()V", 0),
    // Any? rather than Unit: FunctionReferenceImpl is already a Function<Any?>.
    Function0<Any?> {
    override fun invoke(): Any? = session.dismissSaveMessage()
}
