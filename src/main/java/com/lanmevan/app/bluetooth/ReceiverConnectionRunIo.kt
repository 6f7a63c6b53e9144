package com.lanmevan.app.bluetooth

// runIo (reader and writer coroutines) is a member of ReceiverConnection (ReceiverConnection.2.kt).
