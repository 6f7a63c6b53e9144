package com.lanmevan.app.nmea

/** Metadatos mínimos de un GSV: total de mensajes, número de mensaje y satélites a la vista. */
data class GsvInfo(
    val totalMessages: Int,
    val messageNumber: Int,
    val satellitesInView: Int,
    val raw: String,
)
