// Stand-in for Okio, the maker's I/O library, which Coil 3 reads local files through: the file system,
// its paths and their metadata, over java.io.File. Only what Coil calls on the way to a local image.
package okio

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException

/** A path on a [FileSystem]. */
class Path private constructor(private val file: File) {
  @get:JvmName("name")
  val name: String get() = file.name

  fun toFile(): File = file

  override fun toString(): String = file.path

  companion object {
    @JvmField
    val DIRECTORY_SEPARATOR: String = File.separator

    @JvmStatic
    @JvmName("get")
    fun String.toPath(normalize: Boolean = false): Path =
      Path(File(this).let { if (normalize) it.normalize() else it })
  }
}

/** What a [FileSystem] knows of a file. */
class FileMetadata(val lastModifiedAtMillis: Long?)

/** The files a loader reads; [SYSTEM] is this machine's. */
class FileSystem private constructor() {
  fun metadata(path: Path): FileMetadata {
    val file = path.toFile()
    if (!file.exists()) throw FileNotFoundException("no such file: $path")
    return FileMetadata(file.lastModified())
  }

  companion object {
    @JvmField
    val SYSTEM: FileSystem = FileSystem()
  }
}

/**
 * Bytes read ahead from a source. Coil's signatures name this type; a local file reaches Android's
 * image decoder by its path, so no bytes pass through it here.
 */
interface BufferedSource : Closeable
