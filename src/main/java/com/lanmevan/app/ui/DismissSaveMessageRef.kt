package com.lanmevan.app.ui

import com.lanmevan.app.CogoSession
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Behaves as the bound, argument-free reference session::dismissSaveMessage.
 */
class DismissSaveMessageRef(
    private val session: CogoSession,
) : FunctionReferenceImpl(0, session, CogoSession::class.java, "dismissSaveMessage", "dismissSaveMessage()V", 0),
    Function0<Unit> {
    override fun invoke() = session.dismissSaveMessage()
}
