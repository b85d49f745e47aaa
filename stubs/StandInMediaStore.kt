// Stand-in for the phone's MediaStore downloads, which Robolectric does not have: a content
// provider for the "media" authority that keeps each inserted download as a file under the
// external storage folder at its RELATIVE_PATH. Not part of the app.
package hr.norrelia.simplebitlockerreader.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class StandInMediaStore : ContentProvider() {
    private val files = HashMap<Long, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = values ?: ContentValues()
        val dir = File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Download")
        val file = File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        dir.mkdirs(); file.createNewFile()
        val id = files.size + 1L
        files[id] = file
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (files.remove(ContentUris.parseId(uri))?.delete() == true) 1 else 0

    /**
     * Update only reports whether the id exists and ignores the values, such as IS_PENDING, that
     * MediaStore would store.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        if (ContentUris.parseId(uri) in files) 1 else 0

    /**
     * MediaStore answers queries with a cursor; this stub gives null.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install() { Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY) }
    }
}
