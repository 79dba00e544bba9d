package com.pelvilio.base.http.server

import android.os.Handler
import android.util.Base64
import com.pelvilio.base.common.BlinkApp
import com.pelvilio.base.helpers.DigestUtils
import com.pelvilio.base.helpers.UrlHelper
import com.pelvilio.base.http.HttpRequestTask
import com.pelvilio.base.http.HttpResult
import com.pelvilio.base.log.AppLogger
import com.pelvilio.base.log.DebugLog
import io.ktor.http.CacheControl
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.content.CachingOptions
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.http.defaultForFile
import io.ktor.http.isSuccess
import io.ktor.http.toHttpDate
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationEnvironment
import io.ktor.server.application.ServerReady
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.cachingheaders.CachingHeaders
import io.ktor.server.plugins.calllogging.CallLogging
import io.ktor.server.plugins.calllogging.CallLoggingConfig
import io.ktor.server.plugins.calllogging.processingTimeMillis
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveNullable
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondOutputStream
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.util.date.GMTDate
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.slf4j.event.Level

class OfflineHttpServer {

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val cacheMinutes = 60
    private val htmlContentType = "text/html"
    private val defaultContentType = "application/octet-stream"
    private var serverReady = false
    private var server: EmbeddedServer<*, *>? = null
    private var handler: Handler? = null

    private suspend fun handleScormCommit(context: RoutingContext, url: String): Boolean {

        val op = context.call.parameters["op"] ?: ""
        // Check if the url match with the rules
        if (!url.endsWith("LMS/ajax.php") || op != "commitSCORM") {
            return false
        }

        val postData = readFormParams(context)
        DebugLog.info("ComitSCORM")

        val allscormdata: String? = postData["allscormdata"]
        val idCurso: String = postData.getOrDefault("idcurso", "")
        val idClase: String = postData.getOrDefault("idclase", "")
        if (allscormdata != null && "" != idCurso && "" != idClase) {
            val scriptFilePath = UrlHelper.scormApiScriptUrl(idClase, idCurso)
            val scriptFile = File(scriptFilePath)
            var fos: FileOutputStream
            if (scriptFile.exists()) {
                scriptFile.delete()
            } else {
                val folder = scriptFile.parentFile
                folder?.mkdirs()
            }
            DebugLog.debug("SCORMFILE -- $allscormdata")
            DebugLog.debug("SCORMFILE -- $scriptFilePath")
            try {
                fos = FileOutputStream(scriptFile, false)
                fos.write(allscormdata.toByteArray())
                fos.close()
            } catch (ex: Exception) {
                DebugLog.logException(ex, "Error intercepPost.1", true)
            }
        }
        val scriptoffline = postData["scriptoffline"]
        if (scriptoffline != null && "" != idCurso) {
            val data = Base64.decode(scriptoffline, Base64.DEFAULT)

            var seguimientosOfflineEncode = String(data, Charsets.UTF_8)
            try {
                val decodedBytesscript = URLDecoder.decode(
                    seguimientosOfflineEncode,
                    "UTF-8"
                )
                seguimientosOfflineEncode = "\n\n\t\t\t\t\t$decodedBytesscript\n\t\t\t\t\t".trimIndent()
            } catch (exx: Exception) {
                DebugLog.logException(exx, "Error intercepPost.2", true)
            }

            val seguimientoFilePath = UrlHelper.trackingScriptUrl(idCurso)

            DebugLog.debug("seguimientoFile -- $seguimientoFilePath")
            val seguimientoFile = File(seguimientoFilePath)
            if (!seguimientoFile.exists()) {
                val folder = seguimientoFile.parentFile
                folder?.mkdirs()
            }
            DebugLog.verbose("scriptoffline: $seguimientosOfflineEncode")
            try {
                val fos = FileOutputStream(seguimientoFile, true)
                fos.write(seguimientosOfflineEncode.toByteArray())
                fos.close()
            } catch (ex: Exception) {
                DebugLog.logException(ex, "Error intercepPost.3", true)
            }
        }
        handler?.sendEmptyMessage(0)

        return true
    }


    private fun copyHeaders(context: RoutingContext, headers: Map<String, String>) {
        headers.forEach { (key, value) ->
            if (
                !key.equals(HttpHeaders.TransferEncoding, ignoreCase = true) &&
                !key.equals(HttpHeaders.ContentLength, ignoreCase = true)
            ) {
                context.call.response.headers.append(key, value)
            }
        }
    }


    private suspend fun serveGoonlineFile(
        context: RoutingContext,
        url: String,
        file: File,
    ) {

        DebugLog.debug("Url is Goonline doGoonline: $url")
        if (!BlinkApp.getInstance().isConnected()) {
            DebugLog.debug("isGoonline and NOT Connected serve local file: $url - file: ${file.absolutePath}")
            if (fileExists(file)) {
                serveLocalFile(context, file)
            } else {
                DebugLog.error(
                    "Goonline - File not found when NOT Connected: $url - ${file.absolutePath}"
                )
                AppLogger.log(
                    "Goonline - File not found when NOT Connected: $url - ${file.absolutePath}"
                )
                context.call.response.status(HttpStatusCode.NotFound)
                context.call.respond("File not found")
            }
            return
        }

        // Connected, check if file exists and process
        val localUrl = resolveLocalPath(url)
        if (!fileExists(file)) {
            DebugLog.debug(
                "file no exists locally and isGoonline only serve by proxy: $localUrl - file: ${file.absolutePath}"
            )
            proxyRemoteRequest(context, localUrl, hashMapOf())
        } else {
            DebugLog.debug(
                "file exists locally and isGoonline serve by proxy and download file to update: $localUrl - file: ${file.absolutePath}"
            )
            val success = downloadAndServeFile(
                context = context,
                remoteUrl = localUrl,
                finalFile = file,
                timeout = 20
            )
            if (!success) {
                DebugLog.error(
                    "Error downloading Goonline file using serveLocalFile $localUrl - file: ${file.absolutePath}"
                )
                serveLocalFile(context, file)
            }
        }
    }


    private suspend fun downloadAndServeFile(
        context: RoutingContext,
        remoteUrl: String,
        finalFile: File,
        timeout: Int,
    ): Boolean {
        val tmpFile = File(finalFile.absolutePath + ".tmp")
        tmpFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        DebugLog.debug("downloadAndServeFile remoteUrl: $remoteUrl")
        DebugLog.debug("downloadAndServeFile finalFile: ${finalFile.absolutePath}")

        var output: OutputStream? = null
        var input: InputStream? = null
        try {
            val result = requestRemoteStream(context, remoteUrl, timeout, hashMapOf())
            input = result.stream
            output = withContext(Dispatchers.IO) {
                FileOutputStream(tmpFile)
            }
            copyHeaders(context, result.headers)
            val remoteStatus = HttpStatusCode.fromValue(result.statusCode)
            val stream = result.stream

            if (stream == null) {
                DebugLog.debug(
                    "downloadAndServeFileJavaClient stream is null - status: $remoteStatus - url: $remoteUrl"
                )
                context.call.respond(remoteStatus)
            } else {
                DebugLog.debug(
                    "downloadAndServeFileJavaClient stream - status: $remoteStatus - url: $remoteUrl"
                )
                context.call.respondOutputStream(
                    contentType = ContentType.parse(result.contentType ?: defaultContentType),
                    status = HttpStatusCode(result.statusCode, result.statusSring)
                ) {
                    // send the remote data to the client and keep a copy in the temporary file
                    input?.let { source ->
                        val buffer = ByteArray(8192)
                        var read = source.read(buffer)
                        while (read != -1) {
                            write(buffer, 0, read)
                            output?.write(buffer, 0, read)
                            read = source.read(buffer)
                        }
                    }
                }

                // replace the local file with the downloaded copy
                if (remoteStatus.isSuccess()) {
                    scope.launch {
                        handleDownloadedFile(tmpFile, result, finalFile, remoteUrl)
                    }
                }
            }

            return true
        } catch (ex: Exception) {
            DebugLog.error("Error downloading and serving file: ${ex.message} - ${finalFile.absolutePath} - $remoteUrl")
            if (tmpFile.exists()) {
                tmpFile.delete()
            }
            return false
        } finally {
            output?.close()
            input?.close()
        }
    }

    private fun handleDownloadedFile(
        tmpFile: File,
        result: HttpResult,
        finalFile: File,
        remoteUrl: String,
    ) {
        DebugLog.debug("downloadAndServeFile SAVE url: $remoteUrl - finalFile: $finalFile")
        tmpFile.renameTo(finalFile)
    }



    private fun etagFor(file: File): String {
        val hash = (file.absolutePath + file.lastModified() + file.length()).hashCode()
        return Integer.toHexString(hash)
    }

    private suspend fun readFormParams(context: RoutingContext): HashMap<String, String> {
        val contentType = context.call.request.contentType()
        val result: MutableMap<String, String> = mutableMapOf()

        if (!contentType.match(ContentType.Application.FormUrlEncoded)) {
            return HashMap(result)
        }

        val params = context.call.receiveNullable<Parameters>()
            ?: throw CannotTransformContentToTypeException(
                typeInfo<Parameters>().kotlinType!!
            )

        params.entries().forEach { (key, values) ->
            result[key] = values.firstOrNull() ?: ""
        }

        return HashMap(result)
    }


    fun getPort(): Int {
        return 53456
    }


    private fun requestRemoteStream(
        context: RoutingContext,
        url: String,
        timeout: Int,
        params: HashMap<String, String> = hashMapOf(),
    ): HttpResult {
        val headers = LinkedHashMap<String, String>()

        context.call.request.headers.entries().forEach { (key, values) ->
            headers[key] = values.firstOrNull() ?: ""
        }
        val clonedHeaders = HashMap(headers)
        val rangeValue = context.call.request.headers[HttpHeaders.Range]
        val requestMethod = context.call.request.httpMethod.value

        val result = HttpRequestTask.getStream(
            url,
            timeout,
            rangeValue,
            params,
            requestMethod,
            clonedHeaders
        )

        return result
    }


    private fun fileExists(file: File): Boolean {
        val exists = file.exists() && file.isFile && !file.isDirectory
        DebugLog.debug("Checking if file exists: ${file.absolutePath} - $exists")
        return exists
    }


    @Throws(IOException::class)
    private fun createTempFilePath(fileName: String?): String {
        val path = System.getProperty("java.io.tmpdir")

        val newFile = if (!fileName.isNullOrEmpty()) {
            val newFilenameFile = File(path, fileName)
            val baseDir = File(path ?: "").canonicalFile
            val target = newFilenameFile.canonicalFile
            if (target == baseDir || !target.toPath().startsWith(baseDir.toPath())) {
                throw IOException("Invalid file name: $fileName")
            }
            newFilenameFile.createNewFile()
            newFilenameFile
        } else {
            File.createTempFile("NanoHTTPD", "", File(path!!))
        }

        return newFile.absolutePath
    }


    suspend fun proxyRemoteRequest(
        context: RoutingContext,
        url: String,
        params: HashMap<String, String> = hashMapOf(),
    ) {

        DebugLog.debug("Url is not local go to remote with Java Client: $url")
        try {
            val result = requestRemoteStream(context, url, 20, params)
            copyHeaders(context, result.headers)
            if (context.call.request.httpMethod == HttpMethod.Head) {
                DebugLog.debug("Url is request HttpMethod.Head: $url")
                respondWithBytes(context, result)
            } else {
                respondWithStream(context, result) { out, input -> copyStream(out, input) }
            }
            DebugLog.debug("${result.statusCode} - FINAL proxy mode: $url")
        } catch (ex: Exception) {
            DebugLog.warning("Error proxying remote request to $url: ${ex.message}")
            context.call.respond(HttpStatusCode.NotFound)
        }
    }

    private fun copyStream(out: OutputStream, inputStream: InputStream) {
        val buffer = ByteArray(8192)
        var read: Int
        while (inputStream.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    private suspend fun respondWithBytes(context: RoutingContext, result: HttpResult) {
        val status = HttpStatusCode.fromValue(result.statusCode)
        val contentType = ContentType.parse(result.contentType ?: defaultContentType)

        context.call.respondBytesWriter(
            contentType = contentType,
            status = status,
            contentLength = result.contentLength
        ) {
            // HEAD responses carry no body, only release the remote stream
            result.stream?.close()
        }
    }

    private suspend fun respondWithStream(
        context: RoutingContext,
        result: HttpResult,
        copyFunc: (OutputStream, InputStream) -> Unit,
    ) {
        val responseStatus = HttpStatusCode.fromValue(result.statusCode)
        val responseContentType = ContentType.parse(result.contentType ?: defaultContentType)
        val stream = result.stream
        val method = context.call.request.httpMethod
        val url = context.call.request.uri

        if (stream == null) {
            DebugLog.debug("responseStream stream is null: method: $method status: $responseStatus - url: $url")
            context.call.respond(responseStatus)
            return
        }
        DebugLog.debug("responseStream stream: method: $method status: $responseStatus - url: $url")
        context.call.respondOutputStream(
            contentType = responseContentType,
            status = responseStatus
        ) {
            copyFunc(this, stream)
        }
    }

    private suspend fun handlePost(context: RoutingContext) {
        val remoteUrl = UrlHelper.toServerUrl(context.call.request.uri)
        val contentType = context.call.request.contentType()
        DebugLog.debug("contentType POST: $contentType - remoteUrl: $remoteUrl")

        if (contentType.match(ContentType.MultiPart.FormData)) {

            val params: MutableMap<String, String> = mutableMapOf()
            try {
                val multipart = context.call.receiveNullable<MultiPartData>()
                    ?: throw CannotTransformContentToTypeException(typeInfo<MultiPartData>().kotlinType!!)

                var haveParts = false

                multipart.forEachPart { part ->

                    haveParts = true

                    when (part) {
                        is PartData.FormItem -> {
                            // Campos de texto
                            params[part.name ?: ""] = part.value
                        }

                        is PartData.FileItem -> {
                            // Archivos
                            val fileName = part.originalFileName ?: "unknown"
                            val filePath = createTempFilePath(fileName)

                            part.provider().toInputStream().use { input ->
                                File(filePath).outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }

                            // upload the file directly and answer with the server result
                            params["uploadfile"] = fileName
                            val uploadResult = uploadFile(remoteUrl, File(filePath), params)
                            context.call.respondText(uploadResult)
                        }

                        is PartData.BinaryItem -> {}
                        is PartData.BinaryChannelItem -> {}
                    }
                }

                if (!haveParts) {
                    DebugLog.debug("multipart without parts, send post with params to $remoteUrl")
                    val postData = readFormParams(context)
                    proxyRemoteRequest(context, remoteUrl, HashMap(postData))
                }
            } catch (ex: Exception) {
                DebugLog.error("Error processing multipart request: ${ex.message}")
                throw Exception("Error processing multipart request")
            }
            return
        }

        DebugLog.debug("contentType else: $contentType")
        // Other content types
        val postData = readFormParams(context)
        proxyRemoteRequest(context, remoteUrl, HashMap(postData))
    }



    private suspend fun serveLocalFile(context: RoutingContext, file: File) {
        DebugLog.debug("Serving local file: ${file.absolutePath}")
        // ETag
        val etag = etagFor(file)
        val ifNoneMatch = context.call.request.headers[HttpHeaders.IfNoneMatch]

        // Check for 304 Not Modified
        if (etag == ifNoneMatch) {
            DebugLog.debug(
                "Response: 304 Not Modified: ${context.call.request.uri} - $file"
            )
            context.call.respond(HttpStatusCode.NotModified)
            return
        }
        // Check if file is encrypted or plain
        if (!DigestUtils.hasKnownExtension(file.absolutePath)) {
            DebugLog.debug("SEND RESPONSE NO ENCRYPTED: ${file.absolutePath}")
            context.call.respondFile(file)

        } else {

            // Try to decrypt file, send file if successful, else respond with error
            val decryptedData = withContext(Dispatchers.IO) {
                DigestUtils.decryptFile(file)
            }
            if (decryptedData == null) {
                DebugLog.error("Error to decrypt the file: ${file.absolutePath}")
                AppLogger.log("Error to decrypt the file: ${file.absolutePath}")
                context.call.response.status(HttpStatusCode.InternalServerError)
                context.call.respond("Error to decrypt the file:")
                return
            } else {
                DebugLog.debug("SEND RESPONSE. Decrypted size: ${decryptedData.size} for ${file.absolutePath}")
                context.call.response.headers.append(
                    HttpHeaders.ContentLength,
                    decryptedData.size.toString()
                )
                context.call.respondBytes(
                    decryptedData, ContentType.defaultForFile(file)
                )
                DebugLog.debug("File decrypted successfully: ${file.absolutePath}")
            }
        }
    }

    private fun isNotLocalDataPath(url: String): Boolean {
        val localdata = "/localdata/"
        return !url.contains(localdata)
    }

    private fun onServerReady(environment: ApplicationEnvironment) {
        serverReady = true
    }

    private fun configureServer(application: Application) {
        try {
            // install request logging before anything else
            application.install(CallLogging) {
                configureCallLogging(this)
            }
            application.install(ContentNegotiation) {
                configureContentNegotiation(this)
            }

            application.install(PartialContent)

            application.install(StatusPages) {
                configureStatusPages(this)
            }

            application.install(CachingHeaders) {
                configureCachingHeaders(this)
            }

            application.intercept(ApplicationCallPipeline.Call) {
                DebugLog.verbose("openApplicationCall: ${this.context.request.uri}")
            }

            application.routing {
                configureRouting(this)
            }
        } catch (e: Exception) {
            DebugLog.error("Exception in Ktor server: ${e.message}")
        }
    }

    private fun configureCallLogging(config: CallLoggingConfig) {
        config.level = Level.INFO
        config.format { call ->
            formatCallLog(call)
        }
    }

    private fun formatCallLog(call: io.ktor.server.application.ApplicationCall): String {
        val status = call.response.status()?.value ?: "???"
        val method = call.request.httpMethod.value
        val path = call.request.path()
        val duration = call.processingTimeMillis()
        return "Status: $status --> , Method: $method, Path: $path, Duration: ${duration}ms"
    }

    private fun configureContentNegotiation(config: ContentNegotiationConfig) {
        config.json()
    }

    private fun configureStatusPages(config: StatusPagesConfig) {
        config.status(HttpStatusCode.NotFound) {
            DebugLog.warning("Not found page: ${call.request.uri}")
            call.respondText(
                "404 Not Found: ${call.request.uri}",
                status = HttpStatusCode.NotFound
            )
        }
        config.exception<Throwable> { call, cause ->
            DebugLog.error("Exception in Ktor server: ${cause.message}")
            call.respondText("Internal server error", status = HttpStatusCode.InternalServerError)
        }
    }

    private fun configureCachingHeaders(config: io.ktor.server.plugins.cachingheaders.CachingHeadersConfig) {
        config.options { call, content ->

            // Existing local files outside /localdata/ get MaxAge and ETag, other local files are marked
            // as not cacheable; anything else gets no caching options.
            DebugLog.debug("INIT CachingHeaders: ${call.request.uri}")
            val url = call.request.path().removePrefix("/")

            val filePath = resolveOfflinePath(call.parameters, url)

            val file = File(filePath)
            if (fileExists(file) && !UrlHelper.isBlockedUrl(call.request.uri)) {

                DebugLog.debug("CachingHeaders isFileLocalAndExists: ${call.request.uri} - $filePath")

                if(isNotLocalDataPath(filePath)) {
                    DebugLog.debug("Apply Caching: MaxAge and ETag: ${call.request.uri} - $filePath")
                    call.response.headers.append(
                        HttpHeaders.ETag,
                        etagFor(file)
                    )

                    call.response.headers.append(
                        HttpHeaders.LastModified,
                        GMTDate(file.lastModified()).toHttpDate()
                    )
                    return@options CachingOptions(
                        CacheControl.MaxAge(cacheMinutes * 60),
                        GMTDate(System.currentTimeMillis() + cacheMinutes * 60 * 1000)
                    )
                }
                DebugLog.debug("No Caching (no-store, no-cache, must-revalidate): ${call.request.uri} - $filePath")
                call.response.headers.append(
                    HttpHeaders.CacheControl,
                    "no-store, no-cache, must-revalidate"
                )
                call.response.headers.append(
                    HttpHeaders.Expires,
                    "Mon, 26 Jul 1997 05:00:00 GMT"
                )
                return@options null
            }

            DebugLog.debug("CachingHeaders No Caching: ${call.request.uri} - $filePath")
            return@options null
        }
    }

    /**
     * Registers a catch-all route that handles every request of the offline app.
     */
    private fun configureRouting(routing: Routing) {
        routing.route("{...}") {
            configureRoute(this)
        }
    }

    private fun configureRoute(route: Route) {
        route.handle {
            val world = call.request.uri
            DebugLog.verbose("Serving offline: $world")

            val url = call.request.path().removePrefix("/")

            // SCORM commits are stored locally, other POST requests go to the remote server
            if (call.request.httpMethod == HttpMethod.Post) {
                if (handleScormCommit(this, url)) {
                    call.respondText("", ContentType.parse(htmlContentType))
                } else {
                    handlePost(this)
                }
                return@handle
            }

            val filePath = resolveOfflinePath(call.parameters, url)

            val file = File(filePath)
            val isBlockedUrl = UrlHelper.isBlockedUrl(url)
            val fileHasKnownExtension = DigestUtils.hasKnownExtension(file.absolutePath)

            DebugLog.debug(
                "Routing: ${call.request.httpMethod} $url -> $filePath fileExists: ${file.exists()}"
            )

            if (fileExists(file)) {
                when {
                    // go Online
                    DigestUtils.isGoonline(file.absolutePath) ->
                        serveGoonlineFile(this, url, file)

                    // otherwise serve local file
                    else -> serveLocalFile(this, file)
                }
            } else {
                // Serve Controlled files from any server, Games, Quiz, Hotpots, etc
                if (isBlockedUrl && !fileHasKnownExtension) {
                    proxyRemoteRequest(this, resolveLocalPath(url), hashMapOf())
                    return@handle
                }
                // Serve file if connected and file doesn't exists
                if (BlinkApp.getInstance().isConnected()) {
                    downloadAndServeFile(
                        context = this,
                        remoteUrl = UrlHelper.toServerUrl(url),
                        finalFile = file,
                        timeout = 20
                    )
                } else {
                    DebugLog.debug("Not connected and file not found: $filePath")
                    call.respond(HttpStatusCode.NotFound)
                }
            }
        }
    }



    private fun resolveOfflinePath(parameters: io.ktor.http.Parameters, rawUrl: String): String {
        val trimmedUrl = rawUrl.trim()
        val sanitizedUrl = trimmedUrl.replace(File.separatorChar, '/')
        val inputUrl =
            if (sanitizedUrl.contains('?')) sanitizedUrl.substringBefore('?') else sanitizedUrl

        if (!inputUrl.startsWith("..") && !inputUrl.endsWith("..") && !inputUrl.contains("../")) {
            val fullUrl = if (parameters.isEmpty()) {
                rawUrl
            } else {
                val queryString = buildString {
                    parameters.forEach { key, values ->
                        append("$key=${UrlHelper.urlEncode(values.firstOrNull() ?: "")}&")
                    }
                }.dropLast(1)
                "$rawUrl?$queryString"
            }

            var filePath = UrlHelper.getOfflineUri(fullUrl).trim().replace(File.separatorChar, '/')

            if (filePath.contains('?')) {
                filePath = filePath.substringBefore('?')
            }
            if (filePath.contains('&')) {
                filePath = filePath.substringBefore('&')
            }

            val file = File(filePath)
            DebugLog.verbose("File path:${file.absolutePath}")
            if (
                !file.exists()
                && filePath.contains("/localdata/pdf")
                && filePath.endsWith("extended.dat")
            ) {
                DebugLog.verbose( "extended.dat empty, sending empty json instead of 404")
                filePath = "{}"
            }
            return filePath
        }
        return ""
    }

    private fun resolveLocalPath(url: String): String {
        return if (UrlHelper.isUserUpload(url)) {
            UrlHelper.buildUserUploadUrl(url)
        } else {
            UrlHelper.toServerUrl(url)
        }
    }

    @Throws(Exception::class)
    private fun uploadFile(urlRequested: String, file: File?, params: Map<String, String>?): String {
        if (file == null) {
            DebugLog.error("Trying to upload a file but the file is null")
            throw BadRequestException("Trying to upload a file but the file is null")
        }

        var answer: String
        var rawUrl = urlRequested
        try {
            rawUrl = UrlHelper.toServerUrl(rawUrl)
            answer = HttpRequestTask.uploadFiledata(rawUrl, 200, file, null, params as HashMap<String, String>?)
        } catch (e: Exception) {
            DebugLog.error("Error uploading file:" + e.message)
            throw Exception("Error uploading file:" + e.message)
        }
        return answer
    }

    /*** Public methods */

    fun setHandler(h: Handler) {
        handler = h
    }
    fun startServer() {
        val newServer = embeddedServer(
            Netty,
            port = getPort()
        ) {configureServer(this)}

        newServer.environment.monitor.subscribe(ServerReady) {
            onServerReady(it)
        }

        server = newServer
        newServer.start(wait = false)
        DebugLog.debug("Server started on port ${getPort()}")
    }

    fun launchWaitingTask() {
        runBlocking {
            val waiting = CoroutineScope(Dispatchers.IO).async {
                // wait here until the server is ready
                while (!serverReady) {
                    delay(1000)
                }
            }
            waiting.await()
        }
    }

    fun stopServer() {
        server?.stop(1000, 1000)
        scope.cancel()
        DebugLog.info("Ktor server stopped")
    }
}
