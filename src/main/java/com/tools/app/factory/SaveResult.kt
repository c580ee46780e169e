/*
 * The JSON record a module saves: the result file's path, its type (such as docx or xlsx) and a
 * URL.
 */
package com.tools.app.factory

data class SaveResult(val path: String, val type: String, val url: String)
