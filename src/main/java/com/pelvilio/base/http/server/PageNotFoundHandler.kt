package com.pelvilio.base.http.server

import com.pelvilio.base.classes.LogEntry
import com.pelvilio.base.log.AppLogger
import com.pelvilio.base.log.DebugLog
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respondText

/**
 * Handles HTTP 404 responses for any request that could not be resolved
 *
 * Registered as a StatusPages handler.
 * It:
 * - Logs the missing request
 * - Records diagnostic information
 * - Returns a generic offline-safe error page
 */
class PageNotFoundHandler {
    /**
     * Handles missing pages (404 responses)
     *
     * @param call: Current request context
     * @param status: HTTP status code being returned
     */
    suspend operator fun invoke(call: ApplicationCall, status: HttpStatusCode) {
        // HttpStatusCode renders as its code and description, e.g. "404 Not Found", so both log
        // lines carry the full status.
        var message = "$status - Page not found StatusPages: ${call.request.uri}"
        DebugLog.error(message)

        // Only the URI is recorded here; the status is kept in the log messages.
        LogEntry.logNotFound(call.request.uri)

        message = "Page Not Found: $status ${call.request.uri}"
        AppLogger.log(message)

        // The incoming status is echoed unchanged rather than forced to 404.
        call.respondText(
            text =
                "This page could not be loaded. " +
                        "Check your Internet connection and try again.",
            status = status
        )
    }
}
