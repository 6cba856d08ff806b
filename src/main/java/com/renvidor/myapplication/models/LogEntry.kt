/*
 * One line of the trade log: its text, its time as text and a LogType.
 */
package com.renvidor.myapplication.models

data class LogEntry(
    val message: String,
    val time: String,
    val type: LogType
)
