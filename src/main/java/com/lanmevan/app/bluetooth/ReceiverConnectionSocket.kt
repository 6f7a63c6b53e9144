package com.lanmevan.app.bluetooth

// openSocket is a member of ReceiverConnection (ReceiverConnection.2.kt).
