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
import io.ktor.util.cio.writeChannel
import io.ktor.util.date.GMTDate
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.copyAndClose
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.utils.io.jvm.javaio.toOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.slf4j.event.Level

class OfflineHttpServer {
   /**
    * Turns a downloaded temporary file into its final local file. It gunzips the file when the
    * response's Content-Encoding mentions gzip. It then encrypts the file to destination if the
    * extension is known to DigestUtils, or moves it there otherwise. Every error is logged rather
    * than thrown, and the finally block removes the temporary file in each outcome.
    */
   class TempFileProcessor (
        private val tempFile: File,
        private val result: HttpResult,
        private val destination: File,
        private val sourceName: String) {

        suspend fun process() {
            try {
                // A missing or zero-length temporary file, such as one left by a response with no
                // body, is only logged, and destination is not touched.
                if (tempFile.exists() && tempFile.length()>0) {
                    val contentEncoding = result.headers[HttpHeaders.ContentEncoding]?.lowercase()
                    DebugLog.debug("Content-Encoding gzip : "+contentEncoding)
                    // Lowercasing plus contains() also matches values like "GZIP" or a list such
                    // as "gzip, br".
                    if (contentEncoding != null && contentEncoding.contains("gzip")) {
                        DebugLog.debug("Detected gzip content, decompressing...")
                        // The decompressed copy is written next to destination with a .tmpgzip
                        // suffix and then renamed over tempFile. This way the encrypt or move step
                        // below always reads the plain bytes from tempFile.
                        val decompressedTemp = File(destination.absolutePath + ".tmpgzip")
                        // GZIP decompression is blocking file I/O, so it runs on the IO
                        // dispatcher.
                        withContext(Dispatchers.IO) {
                            GzipDecompressor(tempFile, decompressedTemp).decompress()
                        }

                        // Replace tempFile content with decompressed one
                        if (!decompressedTemp.renameTo(tempFile)) {
                            // When the rename fails, both the compressed and decompressed copies
                            // are removed, so no gzip bytes can reach destination through the
                            // steps below.
                            decompressedTemp.delete()
                            tempFile.delete()
                        } else {
                            decompressedTemp.delete()
                        }
                    }

                    // Encrypt and move file if it's one of the known extensions, otherwise just rename it
                    if (DigestUtils.hasKnownExtension(destination.absolutePath)) {
                        // Paths are passed to the encryption as UTF-8 bytes, together with the
                        // current user's key.
                        if (!BlinkApp.encryptFileToPath(tempFile.absolutePath.toByteArray(), destination.absolutePath.toByteArray(),
                                BlinkApp.getInstance().userData.getDecryptedKey())) {
                            DebugLog.error("Error encrypting file " + destination.absolutePath)
                        } else {
                            DebugLog.debug("File encrypted to " + destination.absolutePath)
                        }
                        // The encrypted result now lives at destination, so the plain temporary
                        // copy is removed right away.
                        tempFile.delete()
                    } else {
                        // Just move the file without encryption, copying it where a rename fails
                        if (!tempFile.renameTo(destination)) tempFile.copyTo(destination, true)
                    }
                } else {
                    DebugLog.error("Temporary file is empty or doesn't exist: " + tempFile.absolutePath)
                }
            } catch (e: Exception) {
                // In the shown caller, process runs inside scope.launch after the response has
                // been sent, so no request is waiting for this outcome. The failure is recorded in
                // DebugLog and AppLogger only.
                DebugLog.error("Error decompress or encrypt file " + destination.absolutePath + " - "+sourceName+": "+e.message)
                AppLogger.log("Error decompress or encrypt file: "+destination.absolutePath)
                DebugLog.logException(e, "Error decompress or encrypt file", true)
            } finally {
                // Runs after success and failure alike. After a rename or an explicit delete,
                // tempFile is already gone. After the copy fallback used when renameTo fails, this
                // removes the source copy.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }
        }

        /**
         * Streams input through GZIPInputStream into output, creating or truncating output. It
         * returns the byte count reported by copyTo, which is the decompressed size. use closes
         * both streams even when a corrupt or non-gzip input throws.
         */
        class GzipDecompressor(private val input: File, private val output: File) {
            /**
             * Although marked suspend, this does blocking reads and writes with no suspension
             * point, so callers move it to Dispatchers.IO, as process does.
             */
            suspend fun decompress(): Long {
                return GZIPInputStream(FileInputStream(input)).use { gzipIn ->
                    FileOutputStream(output).use { fileOut ->
                        gzipIn.copyTo(fileOut)
                    }
                }
            }
        }
    }
    /**
     * Adapts a blocking copy function into the producer that respondOutputStream expects. It runs
     * writer from input into the response stream, then flushes. Neither stream is closed here.
     */
    class StreamWriter( private val writer: (OutputStream, InputStream) -> Unit,
                        private val input: InputStream): suspend (OutputStream) -> Unit {
        /**
         * The response OutputStream given here is created by Ktor for this call. Flushing it
         * pushes any bytes still buffered by the copy.
         */
        override suspend fun invoke(outputStream: OutputStream) {
            writer(outputStream,input)
            outputStream.flush()
        }

    }
    /**
     * Tees a remote body: each chunk read from input is written first to the response and then to
     * copy, so the client and the temporary file receive the same bytes in the same order. Only
     * the response is flushed here. copy is closed by the finally block in downloadAndServeFile.
     */
    class StreamCopier( private val input: InputStream,
                        private val copy: FileOutputStream): suspend (OutputStream) -> Unit {
        override suspend fun invoke(outputStream: OutputStream) {
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // read() returns -1 at end of stream. A read of zero bytes just loops again, writing
            // nothing.
            while (input.read(buffer).also { bytesRead = it } >= 0) {
                outputStream.write(buffer, 0, bytesRead)
                copy.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
        }

    }
    /**
     * Handles the parts of one multipart POST; handlePost builds a new instance per part. The
     * fields map and the fileFound flag are shared by those instances. A form item that arrives
     * before a file part is therefore already in fields when that file is uploaded.
     */
    class MultipartPartHandler (private val server: OfflineHttpServer,
                                private val target: String,
                                private val fields: MutableMap<String, String>,
                                private val routingContext: RoutingContext,
                                private val fileFound: Ref.BooleanRef) {
        // Handles a single multipart part and releases it afterwards
        suspend fun handle(part: PartData) {
            // Set for every part kind, including form items and unknown parts. To handlePost it
            // therefore means "the body had at least one part", not that a file was present.
            fileFound.element = true

            when (part) {
                is PartData.FileItem -> {
                    handleFile(part)
                }
                is PartData.FormItem -> {
                    val key = part.name
                    val value = part.value
                    if (key != null) {
                        // A later form item with the same name overwrites the earlier value. Items
                        // without a name are dropped.
                        fields[key] = value
                    }
                }
                else -> {
                    DebugLog.debug("multipart unknown part: ${part.name} - ${part.contentDisposition}")
                }
            }
            // Releases the part's resources once it has been handled, before forEachPart moves on
            // to the next part.
            part.dispose()
        }

        // Handle file uploads (FileItem)
        private suspend fun handleFile(part: PartData.FileItem) {
            DebugLog.debug("multipart contentDisposition: ${part.contentDisposition}")

            // The upload is stored in the JVM temp directory under the client's bare file name.
            // When fileNameOnly yields null or empty, a generated name is used. createTempFilePath
            // rejects a name that would resolve outside that directory.
            val fileToUpload = File(server.runCreateTempFilePath(fileNameOnly(part.originalFileName)))
            DebugLog.debug("fileToUpload: ${fileToUpload.absolutePath} to $target")

            val inputChannel = part.provider()
            // copyAndClose writes the whole part to disk and closes both channels before anything
            // is forwarded to the server.
            inputChannel.copyAndClose(fileToUpload.writeChannel())

            DebugLog.debug("multipart fields formItem: $fields")

            // Form items collected so far are preferred. Only when none exist does it fall back to
            // readFormParams, which reads url-encoded bodies only, so for this multipart call that
            // returns an empty map. The server's answer string then becomes this call's HTTP 200
            // body, typed with the html content type.
            try {
                // Get form parameters
                val formParams = fields.takeIf { it.isNotEmpty() } ?: server.runReadFormParams(routingContext)
                val response = server.runUploadFile(target, fileToUpload, formParams)
                // Respond to the client
                routingContext.call.respondBytes(response.toByteArray(), ContentType.parse(server.getHtmlContentType()), HttpStatusCode.OK)
            } catch (e: BadRequestException) {
                // A BadRequestException from uploadFile, raised for a null file, is rethrown with
                // the same type. Any other failure leaves as a plain Exception, and its message is
                // only logged.
                DebugLog.error("Error uploading file: fileToUpload is null: ${e.message}")
                throw BadRequestException("Error uploading file becouse fileToUpload is null")
            } catch (e: Exception) {
                DebugLog.error("Error uploading file: ${e.message}")
                throw Exception("Error uploading file")
            }
        }

        // Keeps only the last path component of the name sent by the client
        private fun fileNameOnly(name: String?): String? {
            // Keeps the last path component only. For example, "../../x/report.pdf" gives
            // "report.pdf", while ".", ".." and a null name give null. An empty name stays empty,
            // and createTempFilePath then generates a name.
            return name?.let { File(it).name }?.takeUnless { it == "." || it == ".." }
        }
    }

    /**
     * Opens, creating or truncating, an output stream on file. downloadAndServeFile calls it
     * inside withContext(Dispatchers.IO).
     */
    class FileOpener(private val file: File): ()->FileOutputStream {
        override fun invoke(): FileOutputStream {
            return FileOutputStream(file)
        }
    }
    /**
     * Decrypts a stored file fully into memory with the current user's decrypted key, passing the
     * absolute path as bytes. serveLocalFile answers a null result with status 500.
     */
    class FileDecryptor(private val file: File): () -> ByteArray? {
        override fun invoke(): ByteArray? {
            return BlinkApp.decryptFileToBytes(file.absolutePath.toByteArray(), BlinkApp.getInstance().userData.getDecryptedKey())
        }
    }
    /**
     * Copies the remote body into a response channel through a blocking OutputStream adapter.
     * respondWithBytes uses it for HEAD requests. The remote stream is not closed here.
     */
    class ChannelCopier(private val result: HttpResult):( ByteWriteChannel)->Unit {
        override fun invoke(channel: ByteWriteChannel) {
            result.stream?.let { stream->
                stream.copyTo(channel.toOutputStream())
            } ?: run { // If stream is null, nothing is copied
                ByteArrayInputStream(ByteArray(0)) }
        }

    }

    /**
     * Background scope for work that outlives a request, namely saving downloaded files.
     * SupervisorJob keeps one failed save from cancelling the others. stopServer cancels its
     * children but leaves the scope itself usable.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Used by configureCachingHeaders: 60 minutes gives max-age 60 * 60 = 3600 seconds and an
     * Expires time of now plus 60 * 60 * 1000 = 3,600,000 ms.
     */
    private val cacheMinutes = 60
    private val htmlContentType = "text/html"
    /**
     * Fallback content type whenever the remote result has no content type.
     */
    private val defaultContentType = "application/octet-stream"
    /**
     * Written from the ServerReady callback on a server thread and read through isServerReady from
     * other threads, so it is volatile.
     */
    @Volatile
    private var serverReady = false
    /**
     * Null until startServer runs. stopServer does nothing to the engine while it is null.
     */
    private var server: EmbeddedServer<*, *>? = null
    /**
     * Optional receiver for SCORM commits. handleScormCommit sends it empty message 0 after each
     * commit it handles, and nothing is sent while it is null.
     */
    private var handler: Handler? = null

    /**
     * Returns false without touching the body unless the path ends with LMS/ajax.php and parameter
     * op is commitSCORM. Otherwise it consumes the url-encoded body. It rewrites the SCORM API
     * script from allscormdata and appends the decoded scriptoffline to the tracking script. It
     * returns true even when neither field was present.
     */
    private suspend fun handleScormCommit(context: RoutingContext, url: String): Boolean {

        // call.parameters covers query and route parameters. A missing op becomes "", which never
        // matches.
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
        // All three fields are needed here. With idcurso="12" and idclase="" this block is
        // skipped, but the scriptoffline block below still runs, because it only needs idCurso.
        if (allscormdata != null && "" != idCurso && "" != idClase) {
            val scriptFilePath = UrlHelper.scormApiScriptUrl(idClase, idCurso)
            val scriptFile = File(scriptFilePath)
            var fos: FileOutputStream
            // An existing script is deleted first. Otherwise its folders are created so that
            // FileOutputStream can open the new file.
            if (scriptFile.exists()) {
                scriptFile.delete()
            } else {
                val folder = scriptFile.parentFile
                folder?.mkdirs()
            }
            DebugLog.debug("SCORMFILE -- $allscormdata")
            DebugLog.debug("SCORMFILE -- $scriptFilePath")
            try {
                // append=false, so each commit replaces the whole SCORM API script.
                fos = FileOutputStream(scriptFile, false)
                fos.write(allscormdata.toByteArray())
                fos.close()
            } catch (ex: Exception) {
                DebugLog.logException(ex, "Error intercepPost.1", true)
            }
        }
        val scriptoffline = postData["scriptoffline"]
        if (scriptoffline != null && "" != idCurso) {
            // scriptoffline carries Base64 text whose bytes are URL-encoded UTF-8. Invalid Base64
            // makes Base64.decode throw IllegalArgumentException, which is not caught in this
            // method.
            val data = Base64.decode(scriptoffline, Base64.DEFAULT)

            var seguimientosOfflineEncode = String(data, Charsets.UTF_8)
            try {
                val decodedBytesscript = URLDecoder.decode(
                    seguimientosOfflineEncode,
                    "UTF-8"
                )
                // trimIndent drops the blank first and last lines and the common tab indent. A
                // single-line decoded script "x=1;" becomes "\nx=1;", so each appended entry
                // starts on a new line. If URL decoding throws, the Base64-decoded text is
                // appended as it is.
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
                // append=true, so tracking entries accumulate across commits instead of replacing
                // each other.
                val fos = FileOutputStream(seguimientoFile, true)
                fos.write(seguimientosOfflineEncode.toByteArray())
                fos.close()
            } catch (ex: Exception) {
                DebugLog.logException(ex, "Error intercepPost.3", true)
            }
        }
        // Sent whether or not anything was written, as long as the URL and op matched.
        handler?.sendEmptyMessage(0)

        return true
    }


    /**
     * Forwards remote headers to the response, except Transfer-Encoding and Content-Length,
     * matched case-insensitively, so "content-length" is dropped too. The response's framing comes
     * from how its body is written later. append adds values, so calling this twice would
     * duplicate headers.
     */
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


    /**
     * Offline, it serves the local copy or answers 404. Online with no local copy, it only relays
     * the remote response and saves nothing. Online with a local copy, it relays the remote
     * response and refreshes the copy in the background. If downloadAndServeFile reports false,
     * the existing local copy is served instead.
     */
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
        // localUrl is the remote address from resolveLocalPath: the user-upload URL for uploads,
        // the server URL otherwise.
        if (!fileExists(file)) {
            DebugLog.debug(
                "file no exists locally and isGoonline only serve by proxy: $localUrl - file: ${file.absolutePath}"
            )
            proxyRemoteRequest(context, localUrl, hashMapOf())
        } else {
            DebugLog.debug(
                "file exists locally and isGoonline serve by proxy and download file to update: $localUrl - file: ${file.absolutePath}"
            )
            // The timeout of 20 is passed as it stands to HttpRequestTask.openStream.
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


    /**
     * Requests the remote URL with the client's headers and copies the remote headers to the
     * response. It streams the body to the client while writing it to finalFile plus ".tmp". Only
     * a 2xx status starts the background job that replaces finalFile. It returns true once a
     * response was produced, including a status-only one for a null body. It returns false only
     * when an exception was caught, after deleting the temporary file.
     */
    private suspend fun downloadAndServeFile(
        context: RoutingContext,
        remoteUrl: String,
        finalFile: File,
        timeout: Int,
    ): Boolean {
        // For ".../page.html" the temporary file is ".../page.html.tmp". Missing parent folders
        // are created so that FileOpener can open it.
        val tmpFile = File(finalFile.absolutePath + ".tmp")
        tmpFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        DebugLog.debug("downloadAndServeFile remoteUrl: $remoteUrl")
        DebugLog.debug("downloadAndServeFile finalFile: ${finalFile.absolutePath}")

        var output: FileOutputStream? = null
        var input: InputStream? = null
        try {
            val result = requestRemoteStream(context, remoteUrl, timeout, hashMapOf())
            input = result.stream
            output = withContext(Dispatchers.IO) {
                FileOpener(tmpFile)()
            }
            copyHeaders(context, result.headers)
            // fromValue maps the numeric code to the matching HttpStatusCode, so isSuccess below
            // is a plain 200..299 range check.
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
                // Unlike remoteStatus, the status sent here keeps the remote reason phrase by
                // building HttpStatusCode from the code and reasonPhrase.
                context.call.respondOutputStream(
                    contentType = ContentType.parse(result.contentType ?: defaultContentType),
                    status = HttpStatusCode(result.statusCode, result.reasonPhrase),
                    // send the remote data to the client and keep a copy in the temporary file
                    producer = StreamCopier(stream, output)
                )

                // replace the local file with the downloaded copy
                if (remoteStatus.isSuccess()) {
                    // Saving runs in scope rather than in the call, so decompression and
                    // encryption do not delay the response. A non-2xx body, such as an error page,
                    // never overwrites the local copy.
                    scope.launch {
                        handleDownloadedFile(tmpFile, result, finalFile, remoteUrl)
                    }
                }
            }

            return true
        } catch (ex: Exception) {
            DebugLog.error("Error downloading and serving file: ${ex.message} - ${finalFile.absolutePath} - $remoteUrl")
            // Removes a partly written download, so no half file is left next to finalFile.
            if (tmpFile.exists()) {
                tmpFile.delete()
            }
            return false
        } finally {
            // Closes the temporary file and the remote stream on every path, success or failure.
            // input is the same object as result.stream.
            output?.close()
            input?.close()
        }
    }

    /**
     * Reached only from the background job in downloadAndServeFile, after the response. Errors are
     * logged by TempFileProcessor and never reach the client.
     */
    private suspend fun handleDownloadedFile(
        tmpFile: File,
        result: HttpResult,
        finalFile: File,
        remoteUrl: String,
    ) {
        DebugLog.debug("downloadAndServeFile SAVE url: $remoteUrl - finalFile: $finalFile")
        // gunzip, encrypt the text-web types as serveLocalFile reads them, move the rest
        TempFileProcessor(tmpFile, result, finalFile, remoteUrl).process()
    }



    /**
     * Hashes the string of path, modification time and length, then renders it as hex. Changing
     * content or size changes the tag for the same path. A negative hash prints in two's
     * complement, so -1 gives "ffffffff". The tag is unquoted, and serveLocalFile compares it as a
     * raw string.
     */
    private fun etagFor(file: File): String {
        val hash = (file.absolutePath + file.lastModified() + file.length()).hashCode()
        return Integer.toHexString(hash)
    }

    /**
     * Parses only application/x-www-form-urlencoded bodies. For any other content type it returns
     * an empty map without reading the body. A repeated key keeps its first value, for example
     * a=1&a=2 gives a to 1, and a key with no values maps to "". A null receive result becomes
     * CannotTransformContentToTypeException.
     */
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


    /**
     * Fixed port, used by startServer both to bind and to log.
     */
    fun getPort(): Int {
        return 53456
    }


    /**
     * Copies every client request header into a LinkedHashMap, keeping only the first value of a
     * repeated header. It hands a HashMap copy, the Range value, the form params and the request
     * method to HttpRequestTask.openStream, whose result is returned unchanged.
     */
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

        val result = HttpRequestTask.openStream(
            url,
            timeout,
            rangeValue,
            params,
            requestMethod,
            clonedHeaders
        )

        return result
    }


    /**
     * True only for a regular file, so a directory or a missing path gives false. Every check is
     * logged.
     */
    private fun fileExists(file: File): Boolean {
        val exists = file.exists() && file.isFile && !file.isDirectory
        DebugLog.debug("Checking if file exists: ${file.absolutePath} - $exists")
        return exists
    }


    /**
     * With a name, it creates the file directly in java.io.tmpdir after comparing canonical paths,
     * which resolve ".." and symbolic links. A name like "../x", or one that resolves to the
     * directory itself, throws IOException. An existing file of that name is reused, since
     * createNewFile then does nothing. Without a name, createTempFile makes a unique file.
     */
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
            // path!! throws NullPointerException when java.io.tmpdir is not set.
            File.createTempFile("NanoHTTPD", "", File(path!!))
        }

        return newFile.absolutePath
    }


    /**
     * Relays the request to url with a fixed timeout of 20 and the given form params. HEAD is
     * answered through respondWithBytes with the remote content length. Every other method streams
     * the body through copyStream. Any exception, such as an unreachable server or a malformed
     * content type, is answered with 404.
     */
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

    /**
     * Copies in 8 KB chunks until read() returns -1. It neither flushes nor closes; StreamWriter
     * flushes afterwards.
     */
    private fun copyStream(out: OutputStream, inputStream: InputStream) {
        val buffer = ByteArray(8192)
        var read: Int
        while (inputStream.read(buffer).also { read = it } != -1) {
            out.write(buffer, 0, read)
        }
    }

    /**
     * Uses the remote status, its content type or octet-stream, and the remote contentLength. A
     * HEAD reply can therefore report the body size while ChannelCopier writes nothing.
     */
    private suspend fun respondWithBytes(context: RoutingContext, result: HttpResult) {
        val status = HttpStatusCode.fromValue(result.statusCode)
        val contentType = ContentType.parse(result.contentType ?: defaultContentType)

        context.call.respondBytesWriter(
            contentType = contentType,
            status = status,
            contentLength = result.contentLength
        ) {
            // HEAD responses carry no body: the remote stream is null and nothing is copied
            ChannelCopier(result)(this)
        }
    }

    /**
     * A null remote stream is answered with the status alone. Otherwise copyFunc runs inside the
     * respondOutputStream producer, and the stream is not closed here.
     */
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
            status = responseStatus,
            producer = StreamWriter(copyFunc, stream)
        )
    }

    /**
     * The target is the request URI mapped by UrlHelper.toServerUrl. A multipart body is handled
     * part by part, and a body without parts is relayed with readFormParams' result. Any other
     * content type is relayed with its url-encoded fields, or with an empty map when it is not
     * url-encoded.
     */
    private suspend fun handlePost(context: RoutingContext) {
        val remoteUrl = UrlHelper.toServerUrl(context.call.request.uri)
        val contentType = context.call.request.contentType()
        DebugLog.debug("contentType POST: $contentType - remoteUrl: $remoteUrl")

        if (contentType.match(ContentType.MultiPart.FormData)) {

            val params: MutableMap<String, String> = mutableMapOf()
            try {
                val multipart = context.call.receiveNullable<MultiPartData>()
                    ?: throw CannotTransformContentToTypeException(typeInfo<MultiPartData>().kotlinType!!)

                // Mutable boolean box shared by every part handler of this request. It starts
                // false, and any part sets it.
                val haveParts = Ref.BooleanRef()

                // form fields are kept, each file is uploaded directly and answered with the server result
                multipart.forEachPart { part ->
                    MultipartPartHandler(this, remoteUrl, params, context, haveParts).handle(part)
                }

                if (!haveParts.element) {
                    DebugLog.debug("multipart without parts, send post with params to $remoteUrl")
                    val postData = readFormParams(context)
                    proxyRemoteRequest(context, remoteUrl, HashMap(postData))
                }
            } catch (ex: Exception) {
                DebugLog.error("Error processing multipart request: ${ex.message}")
                // Any failure inside, including the BadRequestException passed on by
                // MultipartPartHandler, leaves here as a plain Exception with a fixed message. The
                // cause's message is only logged.
                throw Exception("Error processing multipart request")
            }
            return
        }

        DebugLog.debug("contentType else: $contentType")
        // Other content types
        val postData = readFormParams(context)
        proxyRemoteRequest(context, remoteUrl, HashMap(postData))
    }



    /**
     * Answers 304 when If-None-Match equals etagFor exactly; a quoted tag or a list of tags does
     * not match. Files with an unknown extension go out through respondFile, and PartialContent
     * can serve Range requests for them. Known extensions are decrypted whole into memory and sent
     * with the type guessed from the file name. A failed decryption gives 500.
     */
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
                // The whole decrypted file is held in memory before sending, so memory use grows
                // with file size.
                FileDecryptor(file)()
            }
            if (decryptedData == null) {
                DebugLog.error("Error to decrypt the file: ${file.absolutePath}")
                AppLogger.log("Error to decrypt the file: ${file.absolutePath}")
                context.call.response.status(HttpStatusCode.InternalServerError)
                context.call.respond("Error to decrypt the file:")
                return
            } else {
                DebugLog.debug("SEND RESPONSE. Decrypted size: ${decryptedData.size} for ${file.absolutePath}")
                // The length is the decrypted size, which can differ from the encrypted file's
                // size on disk.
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

    /**
     * Plain substring test anywhere in the path, so "/sdcard/app/localdata/pdf/a.dat" gives false.
     */
    private fun isNotLocalDataPath(url: String): Boolean {
        val localdata = "/localdata/"
        return !url.contains(localdata)
    }

    /**
     * Called from the ServerReady subscription made in startServer. This flag is what
     * isServerReady reports.
     */
    private fun onServerReady(environment: ApplicationEnvironment) {
        serverReady = true
    }

    /**
     * Plugins are installed in order, and then a Call-phase interceptor is added. Because it is
     * added before routing, InterceptLogger runs ahead of the route handler for every call. Any
     * exception during setup is logged and swallowed, leaving whatever was installed up to that
     * point.
     */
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

            val interceptLogger = InterceptLogger()
            application.intercept(ApplicationCallPipeline.Call) {
                interceptLogger(this)
            }

            application.routing {
                configureRouting(this)
            }
        } catch (e: Exception) {
            DebugLog.error("Exception in Ktor server: ${e.message}")
        }
    }

    private fun configureCallLogging(config: CallLoggingConfig) {
        // Calls are logged at INFO with the custom line built by formatCallLog.
        config.level = Level.INFO
        config.format { call ->
            formatCallLog(call)
        }
    }

    /**
     * Produces a line such as "Status: 200 --> , Method: GET, Path: /index.html, Duration: 12ms".
     * Status is "???" when none has been set yet. Duration is the time since the call started.
     */
    private fun formatCallLog(call: io.ktor.server.application.ApplicationCall): String {
        val status = call.response.status()?.value ?: "???"
        val method = call.request.httpMethod.value
        val path = call.request.path()
        val duration = call.processingTimeMillis()
        return "Status: $status --> , Method: $method, Path: $path, Duration: ${duration}ms"
    }

    private fun configureContentNegotiation(config: ContentNegotiationConfig) {
        // Registers the kotlinx.serialization JSON converter for JSON requests and responses.
        config.json()
    }

    /**
     * One PageNotFoundHandler and one ExceptionHandler are created once and shared by all calls.
     * Every 404 goes to the first and every Throwable to the second.
     */
    private fun configureStatusPages(config: StatusPagesConfig) {
        val pageNotFoundHandler = PageNotFoundHandler()
        val exceptionHandler = ExceptionHandler()
        config.status(HttpStatusCode.NotFound) { status ->
            pageNotFoundHandler(call, status)
        }
        config.exception<Throwable> { call, cause ->
            exceptionHandler(call, cause)
        }
    }

    /**
     * Worked case: path "/course/index.html" loses its leading slash and is mapped by
     * resolveOfflinePath to a local path. If that file exists, the URI is not blocked and the path
     * lies outside /localdata/, the response gets ETag, Last-Modified, max-age 3600 and an Expires
     * one hour ahead. The "{}" path for a missing extended.dat never exists as a file, so it gets
     * no caching.
     */
    private fun configureCachingHeaders(config: io.ktor.server.plugins.cachingheaders.CachingHeadersConfig) {
        config.options { call, content ->

            // Existing local files outside /localdata/ get MaxAge and ETag, other local files are marked
            // as not cacheable; anything else gets no caching options.
            DebugLog.debug("INIT CachingHeaders: ${call.request.uri}")
            val url = call.request.path().removePrefix("/")

            // call.parameters holds the query parameters, which resolveOfflinePath folds back into
            // the URL before mapping it.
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
                // These headers are appended directly, and null is returned so that the plugin
                // adds no options of its own.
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
        // "{...}" is a tailcard that matches any path, including the root. Without a method
        // selector, every HTTP method reaches this route.
        routing.route("{...}") {
            configureRoute(this)
        }
    }

    private fun configureRoute(route: Route) {
        // One RoutingHandler is created when the routes are set up and reused by every call.
        val routingHandler = RoutingHandler(this)
        route.handle {
            routingHandler(this)
        }
    }



    /**
     * Maps a request path plus its query to a local file path, and returns "" for paths that look
     * like traversal. "../x", "a/.." and "a/../b" are rejected, while "a..b" passes. The query is
     * rebuilt from parameters, first value only and url-encoded, so toLocalFilePath sees it.
     * Anything after '?' or '&' is then cut off. A missing /localdata/pdf/...extended.dat path
     * returns the literal "{}".
     */
    private fun resolveOfflinePath(parameters: io.ktor.http.Parameters, rawUrl: String): String {
        val trimmedUrl = rawUrl.trim()
        val sanitizedUrl = trimmedUrl.replace(File.separatorChar, '/')
        val inputUrl =
            if (sanitizedUrl.contains('?')) sanitizedUrl.substringBefore('?') else sanitizedUrl

        if (!inputUrl.startsWith("..") && !inputUrl.endsWith("..") && !inputUrl.contains("../")) {
            val fullUrl = if (parameters.isEmpty()) {
                rawUrl
            } else {
                // Each pair is appended with a trailing '&' and the last one is dropped, so
                // {a:[1], b:[2]} gives "a=1&b=2".
                val queryString = buildString {
                    parameters.forEach { key, values ->
                        append("$key=${UrlHelper.urlEncode(values.firstOrNull() ?: "")}&")
                    }
                }.dropLast(1)
                "$rawUrl?$queryString"
            }

            // Separators are normalised to '/' so the substring checks below behave the same on
            // any platform.
            var filePath = UrlHelper.toLocalFilePath(fullUrl).trim().replace(File.separatorChar, '/')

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

    /**
     * User uploads map to buildUserUploadUrl, and every other URL maps to UrlHelper.toServerUrl.
     */
    private fun resolveLocalPath(url: String): String {
        return if (UrlHelper.isUserUpload(url)) {
            UrlHelper.buildUserUploadUrl(url)
        } else {
            UrlHelper.toServerUrl(url)
        }
    }

    @Throws(Exception::class)
    private fun uploadFile(urlRequested: String, file: File?, params: Map<String, String>?): String {
        // A null file is rejected with BadRequestException before any network call, so
        // MultipartPartHandler can keep that exception type.
        if (file == null) {
            DebugLog.error("Trying to upload a file but the file is null")
            throw BadRequestException("Trying to upload a file but the file is null")
        }

        var answer: String
        var rawUrl = urlRequested
        try {
            rawUrl = UrlHelper.toServerUrl(rawUrl)
            // The params cast works for the maps passed in the shown code: readFormParams returns
            // a HashMap and mutableMapOf gives a LinkedHashMap. A map of another class would fail
            // inside the try and be rethrown as a plain Exception.
            answer = HttpRequestTask.uploadFile(rawUrl, 200, file, null, params as HashMap<String, String>?)
        } catch (e: Exception) {
            DebugLog.error("Error uploading file:" + e.message)
            throw Exception("Error uploading file:" + e.message)
        }
        return answer
    }

    /*** Accessors for the handler classes (RoutingHandler, MultipartPartHandler, ReadyPoller) */

    internal fun getHtmlContentType() = htmlContentType
    internal fun isServerReady() = serverReady
    internal fun isFileExists(file: File) = fileExists(file)
    internal fun runResolveLocalPath(url: String) = resolveLocalPath(url)
    internal fun runResolveOfflinePath(params: Parameters, filename: String) = resolveOfflinePath(params, filename)
    internal fun runCreateTempFilePath(fileName: String?) = createTempFilePath(fileName)
    internal fun runUploadFile(urlRequested: String, file: File?, params: Map<String, String>?) = uploadFile(urlRequested, file, params)
    internal suspend fun runReadFormParams(context: RoutingContext) = readFormParams(context)
    internal suspend fun runScormCommit(context: RoutingContext, url: String) = handleScormCommit(context, url)
    internal suspend fun runHandlePost(context: RoutingContext) = handlePost(context)
    internal suspend fun runServeLocalFile(context: RoutingContext, file: File) = serveLocalFile(context, file)
    internal suspend fun runServeGoonline(context: RoutingContext, requestedUri: String, localFile: File) =
        serveGoonlineFile(context, requestedUri, localFile)
    internal suspend fun runDownloadAndServe(context: RoutingContext, remoteUrl: String, target: File, timeout: Int) =
        downloadAndServeFile(context, remoteUrl, target, timeout)
    /**
     * A null params map is replaced by an empty one before relaying.
     */
    internal suspend fun runServeRemoteResource(context: RoutingContext, url: String, params: HashMap<String, String>?) =
        proxyRemoteRequest(context, url, params ?: hashMapOf())

    /*** Public methods */

    fun setHandler(h: Handler) {
        // Plain field with no synchronisation. Set it before requests arrive so that SCORM commits
        // are signalled.
        handler = h
    }
    fun startServer() {
        val newServer = embeddedServer(
            Netty,
            port = getPort(),
            host = "127.0.0.1"
        ) {configureServer(this)}

        // Subscribing before start ensures the ServerReady event raised during startup is not
        // missed.
        newServer.environment.monitor.subscribe(ServerReady) {
            onServerReady(it)
        }

        server = newServer
        newServer.start(wait = false)
        DebugLog.debug("Server started on port ${getPort()}")
    }

    fun launchWaitingTask() {
        // runBlocking parks the calling thread until the async job finishes, and await rethrows
        // any failure from it. The job runs in its own CoroutineScope on Dispatchers.IO, not in
        // scope, so stopServer's cancelChildren does not reach it.
        runBlocking {
            val waiting = CoroutineScope(Dispatchers.IO).async {
                // start the server and wait here until it is ready
                ReadyPoller(this@OfflineHttpServer)()
            }
            waiting.await()
        }
    }

    fun stopServer() {
        // Ktor's stop takes a grace period and a timeout, both in milliseconds.
        server?.stop(1000, 1000)
        serverReady = false
        // pending downloads are dropped, the scope stays usable for a restart
        scope.coroutineContext.cancelChildren()
        DebugLog.info("Ktor server stopped")
    }
}
