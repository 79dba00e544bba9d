package com.pelvilio.base.http.server

import com.pelvilio.base.common.BlinkApp
import com.pelvilio.base.helpers.UrlHelper
import com.pelvilio.base.log.DebugLog
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.io.File

/**
 * Routing handler for all incoming HTTP requests.
 *
 * Responsible for:
 * - Resolving offline file paths
 * - Handling POST requests (SCORM + fallback)
 * - Serving local files
 * - Downloading remote resources when allowed
 * - Returning consistent HTTP responses
 *
 * This class contains no business logic by itself;
 * it delegates to the OfflineHttpServer.
 *
 * @param server: OfflineHttpServer instance that exposes file/path logic
 */
 class RoutingHandler(private val server: OfflineHttpServer) {
    suspend operator fun invoke(context: RoutingContext) {
        val app: BlinkApp = BlinkApp.getInstance()
        val call = context.call

        DebugLog.debug("INIT ROUTING: ${call.request.httpMethod.value} - uri: ${call.request.uri}")

        val requestedUri = call.request.uri
        val relativePath = call.request.path().removePrefix("/")

        /* ---------------------------------------------------------------------
           PASO 2: POST (SCORM + fallback)
        --------------------------------------------------------------------- */
        if (call.request.httpMethod == HttpMethod.Post) {
            // A handled SCORM commit is answered with plain "OK"; any other POST is left to
            // runHandlePost, which must produce its own response.
            if (server.runScormCommit(context, relativePath)) {
                call.respondText(
                    text = "OK",
                    contentType = ContentType.Text.Plain,
                    status = HttpStatusCode.OK
                )
            } else {
                server.runHandlePost(context)
            }

            // POST requests never reach offline path resolution or file serving.
            return
        }

        /* ---------------------------------------------------------------------
           PASO 3: Resolve local offline path
        --------------------------------------------------------------------- */
        val localPath = server.runResolveOfflinePath(
            params = context.call.parameters,
            filename = relativePath
        )

        // Bloqueo por seguridad: no servir ../
        if (localPath == "") {
            // An empty resolved path is the rejection signal: answer 403 and stop before any File
            // is built.
            context.call.respondText(
                text = "FORBIDDEN: Won't serve ../ for security reasons.",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.Forbidden
            )

            return
        }

        // Respuesta JSON vacía
        if (localPath == "{}") {
            // "{}" is a sentinel meaning the answer is an empty JSON object, not a file on disk.
            context.call.respondText(
                text = "{}",
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.OK
            )

            return
        }

        val localFile = File(localPath)


        /* ---------------------------------------------------------------------
           Blocked URLs → respond with "go online" page
        --------------------------------------------------------------------- */
        val isBlocked = UrlHelper.isBlockedUrl(requestedUri)
        // Connectivity is read up front but only matters when the URL is not blocked and no local
        // copy exists.
        val isOnline = app.isConnected()

        // Blocked URLs win even when a local copy exists.
        if (isBlocked) {
            server.runServeGoonline(
                context = context,
                requestedUri = requestedUri,
                localFile = localFile
            )
        }


        /* ---------------------------------------------------------------------
           Local path exists
        --------------------------------------------------------------------- */
        else if (server.isFileExists(localFile)) {
            // A local copy is preferred over the network even when online.
            server.runServeLocalFile(context, localFile)
        }


        /* ---------------------------------------------------------------------
           4) Local path doesn't exist, but we are online
        --------------------------------------------------------------------- */
        else if (isOnline) {
            val realPath = server.runResolveLocalPath(requestedUri)

            // Known resource types without a Range header are downloaded into localFile and kept
            // for offline use; everything else is served remotely.
            if (UrlHelper.isKnownResourceType(realPath)) {
                // Range requests skip the download and go to remote serving.
                if (context.call.request.header(HttpHeaders.Range) == null) {
                    DebugLog.debug("Downloading remote resource: $realPath - file: ${localFile.absolutePath}")

                    val downloaded = server.runDownloadAndServe(
                        context = context,
                        remoteUrl = realPath,
                        target = localFile,
                        timeout = 7
                    )

                    // On success runDownloadAndServe has already answered the call.
                    if (downloaded) return

                    // Download failed → 404
                    DebugLog.warning("Error downloading remote resource: $realPath")

                    context.call.respond(HttpStatusCode.NotFound)
                    return

                } else {

                    server.runServeRemoteResource(context, realPath, null)
                    return
                }
            }

            // otherwise no download
            server.runServeRemoteResource(context, realPath, null)
            return
        }


        /* ---------------------------------------------------------------------
           No local and no online: 404
        --------------------------------------------------------------------- */
        else {
            // Reached when there is no local file and no connection.
            DebugLog.error("File not found local or remote: $requestedUri - $localPath")

            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond("File not found local or remote")

            return
        }

        // Reached only after the blocked-URL or local-file branches; every other branch returns
        // earlier.
        DebugLog.debug("${call.response.status()} --> FINAL ROUTING: ${call.request.httpMethod.value} - uri: $requestedUri - file: $localPath")
    }
}
