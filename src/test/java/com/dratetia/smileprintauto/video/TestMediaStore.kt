/*
 * An in-memory content provider under the "media" authority. insert keeps a copy of each row and
 * returns an ID taken from its position in the list; openFile serves the file named by that ID in
 * the cache directory; query returns every stored row. install registers the provider with
 * Robolectric and returns the instance, so a test can inspect rows and use file().
 */
package com.dratetia.smileprintauto.video

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's media store as the tests' host gives it: Robolectric has no MediaProvider, so this
 * keeps inserted rows and their files under the "media" authority (what MediaStore.Images uses).
 */
class TestMediaStore : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows.add(ContentValues(values))
        // IDs count from 1: the first insert gets 1 and the second gets 2, the row's list position
        // plus one.
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    /**
     * The same path openFile opens, so a test can read or prepare a row's bytes directly.
     */
    fun file(id: Long) = File(dir, "$id")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
        // The columns are the union of every row's keys, and a row without a column gets null in
        // it. Selection, projection and sort order are ignored.
        val columns = rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        fun install(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, "media")
    }
}
