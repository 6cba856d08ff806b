/*
 * The kinds of trade log entries that each LogEntry carries.
 */
package com.renvidor.myapplication.models

enum class LogType { INFO, TRADE, SUCCESS, ERROR }
