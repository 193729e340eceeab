package com.veltevex.messaging.presentation.ConnectDevice.bluetooth

fun main() {
    // Sample run: 100 to 25 reports "30%", 31 to 29 reports "30%" again, the rest report null.
    val battery = arrayOf(100, 25, 31, 32, 33, 29)
    var lasBattery = 100
    battery.forEach { bat ->
        println("$bat = ${getLevel(lasBattery, bat)}")
        lasBattery = bat
    }
}

// Reports the threshold crossed when the level drops from above it to at or below it
fun getLevel(last: Int, level: Int): String? {
    // Both checks on last reduce to last > 15, so a reading that starts at exactly 15 and stays
    // there reports nothing.
    if (level <= 15 && last >= 15 && last > 15) return "15%"
    if (level <= 30 && last >= 30 && last > 30) return "30%"
    return null
}
