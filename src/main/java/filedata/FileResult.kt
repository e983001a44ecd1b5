/*
 * Holds a file operation's outcome and converts it into a map with the keys isSuccess, filePath
 * and errorMessage.
 */
package filedata

class FileResult(var success: Boolean, var filePath: String?, var errorMessage: String?) {
    fun toMap(): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        result["isSuccess"] = success
        result["filePath"] = filePath
        result["errorMessage"] = errorMessage
        return result
    }
}
