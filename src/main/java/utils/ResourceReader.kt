/*
 * Loads a named classpath resource as one string, or throws IllegalArgumentException when it is
 * missing.
 */
package utils

import java.io.BufferedReader
import java.io.InputStreamReader

object ResourceReader {
    fun readTextResource(resourceName: String): String {
        val classLoader = javaClass.classLoader!!
        val inputStream = classLoader.getResourceAsStream(resourceName)
        // use closes the reader after the text is read.
        return inputStream?.bufferedReader()?.use { it.readText() } ?: throw IllegalArgumentException("Resource not found: $resourceName")
    }
}
