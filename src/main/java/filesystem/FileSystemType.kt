/*
 * Enumerates three file system kinds, one of them UNKNOWN_FILE_SYSTEM.
 */
package filesystem

enum class FileSystemType {
    UNKNOWN_FILE_SYSTEM, H10_FILE_SYSTEM, SAGRFC2_FILE_SYSTEM;
}
