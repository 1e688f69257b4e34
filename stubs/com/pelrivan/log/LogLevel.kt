// Stand-in for the PelriVan remote config SDK's log levels.
package com.pelrivan.log

enum class LogLevel {
    WARNING
}
