/*
 * The Gson shape of an OCR service task, with its id, status, output file URLs and a nested
 * result.
 */
package model

class OcrTask {
    var taskId: String? = null
    var status: Int = 0
    var output: Output? = null
    var result: TaskResult? = null

    class Output(val wordUrl: String?, val excelUrl: String?)

    class TaskResult {
        var status: Int = 0
        var data: String? = null
    }
}
