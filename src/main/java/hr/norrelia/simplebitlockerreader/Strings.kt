/*
 * Groups the app's user-facing text into one immutable value, with one non-null String field per
 * label, message, title or body text.
 */
package hr.norrelia.simplebitlockerreader

/**
 * Every parameter is a String with no default, so each instance must supply all of them. Because
 * the types are identical, two arguments passed positionally in the wrong order still compile, so
 * named arguments are the way to catch a mix-up. As a data class, equality compares every field,
 * and copy can replace individual entries.
 */
data class Strings(
    val tabDrive: String, val tabLog: String, val tabSettings: String,
    val connectHint: String, val checkDrive: String, val drive: String,
    val passwordOrKey: String, val unlock: String,
    val showPassword: String, val hidePassword: String,
    val bitLockerFound: String, val unlocking: String,
    val wrongPassword: String, val noDrive: String,
    val usbDenied: String, val noFilesystem: String,
    val unlockedNotSupported: String, val fsNotDetected: String,
    val up: String, val closeDrive: String, val cancelCopy: String,
    val emptyFolder: String,
    val copyConfirmTitle: String, val copyConfirmBody: String, val copy: String,
    val cancel: String, val copying: String, val copiedTo: String,
    val copyCancelled: String, val copyFailed: String, val error: String,
    val languageLabel: String, val themeLabel: String,
    val themeDark: String, val themeLight: String,
    val clearLog: String,
    val rememberPasswordLabel: String, val rememberedListTitle: String, val forgetRemembered: String,
    val biometricGateLabel: String, val biometricUnlockTitle: String,
    val openHintShort: String, val opening: String,
    val noAppForFile: String, val driveRemoved: String,
    val filesCountSuffix: String, val columnName: String, val columnDate: String, val columnSize: String,
    val imageTooLarge: String,
    val imageDecodeFailed: String,
    val aboutLabel: String, val termsTitle: String,
    val termsAccept: String, val close: String, val quit: String,
    val termsText: String
)
