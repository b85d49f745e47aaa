package hr.norrelia.simplebitlockerreader

/**
 * Every field is a non-null String with no default, so each place that builds a Strings must
 * supply every text. A new field breaks those call sites until they give a value. Positional
 * arguments shift silently if fields are reordered, so named arguments are safer.
 */
data class Strings(
    val tabDrive: String, val tabLog: String, val tabSettings: String,
    val hint: String, val checkDrive: String, val drive: String,
    val passwordHint: String, val unlock: String,
    val showPassword: String, val hidePassword: String,
    val enterPassword: String, val unlocking: String,
    val wrongPassword: String, val noDrive: String,
    val noPermission: String, val noBitLocker: String,
    val browsingNotSupported: String, val unknownFs: String,
    val up: String, val closeDrive: String, val cancelCopy: String,
    val emptyFolder: String,
    val copyTitle: String, val copyText: String, val copy: String,
    val cancel: String, val copying: String, val copiedTo: String,
    val copyCancelled: String, val copyFailed: String, val error: String,
    val language: String, val theme: String,
    val themeDark: String, val themeLight: String,
    val clearLog: String,
    val remember: String, val savedPasswords: String, val forgetPasswords: String,
    val askFingerprint: String, val authTitle: String,
    val selectHint: String, val opening: String,
    val noAppToOpen: String, val driveRemoved: String,
    val files: String, val sortName: String, val sortDate: String, val sortSize: String,
    val imageTooLarge: String,
    val imageNotSupported: String,
    val about: String, val disclaimerTitle: String,
    val accept: String, val close: String, val exitApp: String,
    val disclaimerText: String
)
