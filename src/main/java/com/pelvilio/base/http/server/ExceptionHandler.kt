package com.pelvilio.base.http.server

import com.pelvilio.base.log.DebugLog
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.response.respondText

/**
 * Handles uncaught exceptions that occur while processing server requests.
 *
 * This class is registered as a StatusPages handler and ensures:
 * - All errors are logged locally
 * - A consistent, offline-safe HTTP 500 response is returned
 */
class ExceptionHandler {

    /**
     * Handles runtime exceptions and returns an internal server error response.
     *
     * The exception details are logged for debugging, while the client
     * receives only a generic failure message.
     *
     * @param call: Current request context
     * @param cause: Captured exception
     */
    suspend operator fun invoke(call: ApplicationCall, cause: Throwable) {
        // Request details are logged before the cause so the failing URI, method and content type
        // appear even if the message is empty.
        DebugLog.error("Exception response with status = 500: "
                    + call.request.uri + " - " + call.request.httpMethod + " - " + call.request.contentType())

        // A null localizedMessage is rendered as the text "null" in this template.
        DebugLog.error("Exception in StatusPages: ${cause.localizedMessage} - ${cause.stackTraceToString()}")

        // The status is always 500 whatever the cause; exception details stay in the logs and
        // never reach the client.
        call.respondText(
            text =
                "This page could not be loaded. " +
                        "Check your Internet connection and try again.",
            status = HttpStatusCode.InternalServerError
        )
    }
}
