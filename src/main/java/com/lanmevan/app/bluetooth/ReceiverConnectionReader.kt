package com.lanmevan.app.bluetooth

// readerLoop is a member of ReceiverConnection (ReceiverConnection.2.kt).
