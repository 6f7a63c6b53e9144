package com.lanmevan.app.bluetooth

// pollBatteryStatus (the 30 s battery poll) is a member of ReceiverConnection (ReceiverConnection.2.kt).
