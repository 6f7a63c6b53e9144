package com.lanmevan.app.bluetooth

// superviseProfile is a member of ReceiverConnection (ReceiverConnection.2.kt).
