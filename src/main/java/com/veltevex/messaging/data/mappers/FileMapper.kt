/*
 * Wraps each file as a multipart form part for upload, one part per file in input order.
 */
package com.veltevex.messaging.data.mappers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class FileMapper {
    companion object {
        fun mapFiles(files: List<File>) : List<MultipartBody.Part>{
            val multipartFiles = files.map { file ->
                val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
                // Every part uses the form field name "Name", and the file's own name becomes its
                // filename.
                MultipartBody.Part.createFormData("Name", file.name, requestFile)
            }
            return multipartFiles
        }
    }
}
