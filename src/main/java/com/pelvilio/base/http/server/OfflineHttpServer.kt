package com.pelvilio.base.http.server

import com.pelvilio.base.common.BlinkApp
import com.pelvilio.base.helpers.DigestUtils
import com.pelvilio.base.http.HttpResult
import com.pelvilio.base.log.AppLogger
import com.pelvilio.base.log.DebugLog
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.copyAndClose
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineHttpServer {
   class TempFileProcessor (
        private val tempFile: File,
        private val result: HttpResult,
        private val destination: File,
        private val sourceName: String) {

        suspend fun process() {
            try {
                // A missing or zero-length temp file is logged, and nothing is written to the
                // destination.
                if (tempFile.exists() && tempFile.length()>0) {
                    val contentEncoding = result.headers[HttpHeaders.ContentEncoding]?.lowercase()
                    DebugLog.debug("Content-Encoding gzip : "+contentEncoding)
                    // The header is lowercased and only checked for containing "gzip", so values
                    // such as "GZIP" or "x-gzip" also trigger decompression.
                    if (contentEncoding != null && contentEncoding.contains("gzip")) {
                        DebugLog.debug("Detected gzip content, decompressing...")
                        // The decompressed copy sits next to the destination with a ".tmpgzip"
                        // suffix and then replaces the temp file, so encryption below always reads
                        // plain content.
                        val decompressedTemp = File(destination.absolutePath + ".tmpgzip")
                        // Blocking stream I/O runs on the IO dispatcher. Data that is not valid
                        // gzip throws here and ends in the catch below.
                        withContext(Dispatchers.IO) {
                            GzipDecompressor(tempFile, decompressedTemp).decompress()
                        }

                        // Replace tempFile content with decompressed one
                        if (!decompressedTemp.renameTo(tempFile)) {
                            // If the rename fails, both files are dropped.
                            decompressedTemp.delete()
                            tempFile.delete()
                        } else {
                            decompressedTemp.delete()
                        }
                    }

                    // Encrypt and move file if it's one of the known extensions, otherwise just rename it
                    if (DigestUtils.hasKnownExtension(destination.absolutePath)) {
                        // Paths are passed to the native copy as UTF-8 bytes, together with the
                        // current user's key.
                        if (!BlinkApp.copyFileRaw(tempFile.absolutePath.toByteArray(), destination.absolutePath.toByteArray(),
                                BlinkApp.getInstance().userData.encryptionKey())) {
                            DebugLog.error("Error encrypting file " + destination.absolutePath)
                        } else {
                            DebugLog.debug("File encrypted to " + destination.absolutePath)
                        }
                        // The temp file is removed whether encryption succeeded or not. A failure
                        // is only logged.
                        tempFile.delete()
                    } else {
                        // Just move the file without encryption
                        tempFile.renameTo(destination)
                    }
                } else {
                    DebugLog.error("Temporary file is empty or doesn't exist: " + tempFile.absolutePath)
                }
            } catch (e: Exception) {
                DebugLog.error("Error decompress or encrypt file " + destination.absolutePath + " - "+sourceName+": "+e.message)
                AppLogger.log("Error decompress or encrypt file: "+destination.absolutePath)
                DebugLog.logException(e, "Error decompress or encrypt file", true)
            } finally {
                // This runs on every path. After a successful rename to the destination, the temp
                // file no longer exists and nothing is deleted.
                if (tempFile.exists()) {
                    tempFile.delete()
                }
            }
        }

        class GzipDecompressor(private val input: File, private val output: File) {
            suspend fun decompress(): Long {
                // Returns the number of decompressed bytes written. Both streams are closed by
                // use, even on failure.
                return GZIPInputStream(FileInputStream(input)).use { gzipIn ->
                    FileOutputStream(output).use { fileOut ->
                        gzipIn.copyTo(fileOut)
                    }
                }
            }
        }
    }
    class StreamWriter( private val writer: (OutputStream, InputStream) -> Unit,
                        private val input: InputStream): suspend (OutputStream) -> Unit {
        override suspend fun invoke(outputStream: OutputStream) {
            // The input is not closed here. The flush pushes buffered bytes to the response.
            writer(outputStream,input)
            outputStream.flush()
        }

    }
    class StreamCopier( private val input: InputStream,
                        private val copy: FileOutputStream): suspend (OutputStream) -> Unit {
        /**
         * Each chunk goes both to the response and to the copy file. Neither stream is closed
         * here.
         */
        override suspend fun invoke(outputStream: OutputStream) {
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // read returns -1 only at end of stream, so a zero-length read just loops again.
            while (input.read(buffer).also { bytesRead = it } >= 0) {
                outputStream.write(buffer, 0, bytesRead)
                copy.write(buffer, 0, bytesRead)
            }
            outputStream.flush()
        }

    }
    class MultipartPartHandler (private val server: OfflineHttpServer,
                                private val target: String,
                                private val fields: MutableMap<String, String>,
                                private val routingContext: RoutingContext,
                                private val fileFound: Ref.BooleanRef) {
        // Handles a single multipart part and releases it afterwards
        suspend fun handle(part: PartData) {
            // This is set for every part, including form fields and unknown parts, not only files.
            fileFound.element = true

            when (part) {
                is PartData.FileItem -> {
                    handleFile(part)
                }
                is PartData.FormItem -> {
                    val key = part.name
                    val value = part.value
                    if (key != null) {
                        fields[key] = value
                    }
                }
                else -> {
                    DebugLog.debug("multipart unknown part: ${part.name} - ${part.contentDisposition}")
                }
            }
            part.dispose()
        }

        // Handle file uploads (FileItem)
        private suspend fun handleFile(part: PartData.FileItem) {
            DebugLog.debug("multipart contentDisposition: ${part.contentDisposition}")

            val fileToUpload = File(server.runCreateTempFilePath(fileNameOnly(part.originalFileName)))
            DebugLog.debug("fileToUpload: ${fileToUpload.absolutePath} to $target")

            val inputChannel = part.provider()
            // copyAndClose closes the file channel, so the upload is complete on disk before it is
            // used.
            inputChannel.copyAndClose(fileToUpload.writeChannel())

            DebugLog.debug("multipart fields formItem: $fields")

            try {
                // Get form parameters
                val formParams = fields.takeIf { it.isNotEmpty() } ?: server.runReadFormParams(routingContext)
                // Parts arrive in order, so fields holds only form items sent before the file.
                // When there are none, the request's form parameters are read instead.
                val response = server.runUploadFile(target, fileToUpload, formParams)
                // Respond to the client
                routingContext.call.respondBytes(response.toByteArray(), ContentType.parse(server.getHtmlContentType()), HttpStatusCode.OK)
            } catch (e: BadRequestException) {
                DebugLog.error("Error uploading file: fileToUpload is null: ${e.message}")
                // Upload failures are rethrown as a new BadRequestException or a plain Exception.
                // The original message is only logged.
                throw BadRequestException("Error uploading file becouse fileToUpload is null")
            } catch (e: Exception) {
                DebugLog.error("Error uploading file: ${e.message}")
                throw Exception("Error uploading file")
            }
        }

        // Keeps only the last path component of the name sent by the client
        private fun fileNameOnly(name: String?): String? {
            // A missing name, ".", or ".." all give null.
            return name?.let { File(it).name }?.takeUnless { it == "." || it == ".." }
        }
    }

    class FileOpener(private val file: File): ()->FileOutputStream {
        override fun invoke(): FileOutputStream {
            // Each call opens a new stream and truncates any existing file.
            return FileOutputStream(file)
        }
    }
    class PathHasher(private val file: File): () -> ByteArray? {
        override fun invoke(): ByteArray? {
            // Returns the file's contents decrypted with the current user's key. The result may be
            // null.
            return BlinkApp.decryptFileToBytes(file.absolutePath.toByteArray(), BlinkApp.getInstance().userData.encryptionKey())
        }
    }
    class ChannelCopier(private val result: HttpResult):( ByteWriteChannel)->Unit {
        override fun invoke(channel: ByteWriteChannel) {
            // A null stream writes nothing to the channel.
            result.stream?.let { stream->
                stream.copyTo(channel as OutputStream)
            } ?: run { // If stream is null, nothing is copied
                ByteArrayInputStream(ByteArray(0)) }
        }

    }
}
