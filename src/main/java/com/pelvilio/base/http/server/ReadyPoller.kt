package com.pelvilio.base.http.server

import kotlinx.coroutines.delay

/**
 * Waits for the HTTP server to become ready.
 *
 * Responsible for:
 * - Starting the server
 * - Polling until the server reports a ready state
 *
 * Uses a fixed delay strategy to avoid busy-waiting
 * and unnecessary CPU usage.
 */
class ReadyPoller(private val server: OfflineHttpServer) {
    /**
     * Ensures the server is started and suspends
     * until it is fully ready to accept requests.
     */
    suspend operator fun invoke() {
        // startServer runs on every invoke before polling begins.
        server.startServer()

        // There is no upper bound; the only exits are readiness or cancellation of the coroutine.
        while (!server.isServerReady()) {
            delay(100)
        }
    }
}
