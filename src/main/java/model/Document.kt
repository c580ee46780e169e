/*
 * A saved record: its row id (0 until first saved), its module tag and its JSON data.
 */
package model

class Document(var id: Long, var tag: String, var data: String?)
