package com.pelvilio.base.http.server

import com.pelvilio.base.log.DebugLog
import io.ktor.server.application.PipelineCall
import io.ktor.server.application.call
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.util.pipeline.PipelineContext

/**
 * Logs all intercepted HTTP requests entering the server.
 *
 * This intercept logs:
 * - HTTP method
 * - Full request URI
 * - Content type
 * - Request headers
 */
class InterceptLogger {
    /**
     * Logs the request, continues pipeline execution,
     * and logs the result after the request has been processed.
     *
     * @param context: Current request context
     */
    suspend operator fun invoke(context: PipelineContext<Unit, PipelineCall>) {
        // Request fields are read before proceed(), so the final line reports the request as it
        // arrived.
        val call = context.call
        val method = call.request.httpMethod
        val uri = call.request.uri
        val type = call.request.contentType()
        val headers = call.request.headers


        DebugLog.debug("INIT Intercept: ${method} - $type - $uri - $headers ")

        // Everything after this line runs only once downstream handlers have finished.
        context.proceed() // continue with the rest of the pipeline

        // The status is read after processing; it can be null if no handler set one.
        DebugLog.debug("${context.context.response.status()} --> FINAL Intercept: ${method} ${uri}")
    }
}
