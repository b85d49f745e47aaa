/*
 * Holds the app's fixed look-and-text data: two colour palettes, a table of translated interface
 * strings for five languages, and a lookup that turns a language code into one of those table
 * entries. Everything here is a read-only top-level value built once and then shared by whatever
 * reads it, so callers get the same Palette and Language instances on every access. The only logic
 * is languageFor, which scans LANGUAGES in order and falls back to the first entry when no code
 * matches. Adding a language means adding one more Language entry to the list; languageFor then
 * finds it by its code with no further change.
 */
package hr.norrelia.simplebitlockerreader

import androidx.compose.ui.graphics.Color

/**
 * Palette is built from positional arguments: a Boolean first, then eight Compose colours, so the
 * meaning of each colour depends only on its slot and not on any name here. Each Color(Long) value
 * is read as 0xAARRGGBB, and every value here starts with FF, so all colours are fully opaque.
 * This palette passes true as the first argument where LIGHT_PALETTE passes false. Within it, the
 * second and third colours are the same value. A new colour must go into the same slot in both
 * palettes, or the two themes will map the same role to unrelated colours.
 */
val DARK_PALETTE = Palette(
    true,
    Color(0xFF004D6C), Color(0xFFB5BDBD), Color(0xFFB5BDBD),
    Color(0xFF949BA2), Color(0xFF003F58), Color(0xFFE91E63),
    Color(0xFFFFC107), Color(0xFF8FB5C7)
)

/**
 * Has the same argument layout as DARK_PALETTE, with false in the first slot. The fourth colour
 * (0xFF949BA2) and the sixth (0xFFE91E63) match the dark palette exactly, so those two slots look
 * the same in both themes. The other slots differ. Here too the second and third colours are equal
 * (0xFF005B7F), as they are in the dark palette with its own value.
 */
val LIGHT_PALETTE = Palette(
    false,
    Color(0xFFA7AEAE), Color(0xFF005B7F), Color(0xFF005B7F),
    Color(0xFF949BA2), Color(0xFFC3C9C9), Color(0xFFE91E63),
    Color(0xFFC77700), Color(0xFF4A7F96)
)

val LANGUAGES = listOf(
    Language(
        code = "en", nativeName = "English",
        strings = Strings(
            tabDrive = "Drive",
            tabLog = "Log",
            tabSettings = "Settings",
            connectHint = "Connect a USB drive to the phone and tap the button.",
            checkDrive = "Check USB drive",
            drive = "Drive",
            passwordOrKey = "Password or recovery key",
            unlock = "Unlock",
            showPassword = "Show password",
            hidePassword = "Hide password",
            bitLockerFound = "BitLocker drive found. Enter the password.",
            unlocking = "Unlocking…",
            wrongPassword = "Wrong password or recovery key.",
            noDrive = "No USB drive found. Check the adapter and that the drive has power.",
            usbDenied = "Access to the USB drive was not allowed.",
            noFilesystem = "No BitLocker volume or supported file system (NTFS, exFAT, FAT32) was found on this drive.",
            unlockedNotSupported = "Unlocked, but browsing files is not supported yet for:",
            fsNotDetected = "Unlocked, but the file system was not recognised.",
            up = "Up",
            closeDrive = "Close drive",
            cancelCopy = "Cancel copying",
            emptyFolder = "(empty folder)",
            copyConfirmTitle = "Copy to phone?",
            copyConfirmBody = "The file will be saved to Download/SimpleUSB.",
            copy = "Copy",
            cancel = "Cancel",
            copying = "Copying",
            copiedTo = "Copied to",
            copyCancelled = "Copying cancelled.",
            copyFailed = "Copying failed",
            error = "Error",
            languageLabel = "Language",
            themeLabel = "Theme",
            themeDark = "Dark",
            themeLight = "Light",
            clearLog = "Clear log",
            rememberPasswordLabel = "Remember on this phone",
            rememberedListTitle = "Remembered passwords",
            forgetRemembered = "Forget all remembered passwords",
            biometricGateLabel = "Ask for fingerprint before automatic unlock",
            biometricUnlockTitle = "Unlock the drive",
            openHintShort = "Tap: open  ·  Long press: select for copying",
            opening = "Opening",
            noAppForFile = "No app on the phone can open this file.",
            driveRemoved = "The drive was disconnected.",
            filesCountSuffix = "files",
            columnName = "Name",
            columnDate = "Date",
            columnSize = "Size",
            imageTooLarge = "The picture is too large to show.",
            imageDecodeFailed = "This picture cannot be shown.",
            aboutLabel = "About",
            termsTitle = "Terms of use",
            termsAccept = "I accept",
            close = "Close",
            quit = "Exit",
            termsText = """
                Simple USB only reads data from the USB drive and never writes anything to it.

                The app is provided “as is”, without warranty of any kind. The author is not liable for loss of or damage to data, damage to devices or any other damage arising from the use of the app. You use the app at your own risk.

                Always keep a backup of important data. Do not unplug the drive while reading or copying is in progress.

                For drives that Android can read by itself, the system may report after unplugging that the drive was removed unsafely. This is a consequence of the way the app takes over the drive.

                The app does not send the password or the recovery key anywhere; it has no internet access. Remembered passwords are stored encrypted on this phone only.

                BitLocker is a trademark of Microsoft. This app is not affiliated with or endorsed by Microsoft.
            """.trimIndent()
        )
    ),
    Language(
        code = "hr", nativeName = "Hrvatski",
        strings = Strings(
            tabDrive = "Disk", tabLog = "Dnevnik", tabSettings = "Postavke",
            connectHint = "Spoji USB disk na mobitel i dodirni gumb.",
            checkDrive = "Provjeri USB disk", drive = "Disk",
            passwordOrKey = "Lozinka ili ključ za oporavak", unlock = "Otključaj",
            showPassword = "Prikaži lozinku",
            hidePassword = "Sakrij lozinku",
            bitLockerFound = "Pronađen je BitLocker disk. Upiši lozinku.", unlocking = "Otključavam…",
            wrongPassword = "Pogrešna lozinka ili ključ za oporavak.",
            noDrive = "USB disk nije pronađen. Provjeri adapter i ima li disk napajanje.",
            usbDenied = "Pristup USB disku nije dopušten.",
            noFilesystem = "Na ovom disku nije pronađen BitLocker volumen ni podržani datotečni sustav (NTFS, exFAT, FAT32).",
            unlockedNotSupported = "Otključano, ali pregled datoteka još nije podržan za:",
            fsNotDetected = "Otključano, ali datotečni sustav nije prepoznat.",
            up = "Gore", closeDrive = "Zatvori disk", cancelCopy = "Prekini kopiranje",
            emptyFolder = "(prazna mapa)", copyConfirmTitle = "Kopirati na mobitel?",
            copyConfirmBody = "Datoteka će se spremiti u Download/SimpleUSB.",
            copy = "Kopiraj", cancel = "Odustani", copying = "Kopiram", copiedTo = "Kopirano u",
            copyCancelled = "Kopiranje je prekinuto.", copyFailed = "Kopiranje nije uspjelo",
            error = "Greška", languageLabel = "Jezik", themeLabel = "Tema",
            themeDark = "Tamna", themeLight = "Svijetla", clearLog = "Obriši dnevnik",
            rememberPasswordLabel = "Zapamti na ovom mobitelu", rememberedListTitle = "Zapamćene lozinke",
            forgetRemembered = "Zaboravi sve zapamćene lozinke",
            biometricGateLabel = "Traži otisak prsta prije automatskog otključavanja",
            biometricUnlockTitle = "Otključavanje diska",
            openHintShort = "Dodir: otvori  ·  Dugi pritisak: odabir za kopiranje",
            opening = "Otvaram", noAppForFile = "Nijedna aplikacija na mobitelu ne može otvoriti ovu datoteku.",
            driveRemoved = "Disk je odspojen.", filesCountSuffix = "datoteka",
            columnName = "Naziv", columnDate = "Datum", columnSize = "Veličina",
            imageTooLarge = "Slika je prevelika za prikaz.", imageDecodeFailed = "Ovu sliku nije moguće prikazati.",
            aboutLabel = "O aplikaciji", termsTitle = "Uvjeti korištenja",
            termsAccept = "Prihvaćam", close = "Zatvori", quit = "Izlaz",
            termsText = """
                Simple USB samo čita podatke s USB diska i ništa na njega ne zapisuje.

                Aplikacija se daje „kakva jest“, bez ikakvog jamstva. Autor ne odgovara za gubitak ili oštećenje podataka, za oštećenje uređaja ni za bilo kakvu drugu štetu nastalu korištenjem aplikacije. Aplikaciju koristite na vlastitu odgovornost.

                Uvijek imajte sigurnosnu kopiju važnih podataka. Disk ne vadite dok traje čitanje ili kopiranje.

                Kod diskova koje Android čita i sam, sustav nakon vađenja može prijaviti da je disk nesigurno uklonjen. To je posljedica načina na koji aplikacija preuzima disk.

                Aplikacija lozinku i ključ za oporavak ne šalje nikamo; nema pristup internetu. Zapamćene lozinke čuvaju se šifrirane samo na ovom mobitelu.

                BitLocker je zaštićeni znak tvrtke Microsoft. Aplikacija nije povezana s Microsoftom niti je Microsoft podržava.
            """.trimIndent()
        )
    ),
    Language(
        code = "de", nativeName = "Deutsch",
        strings = Strings(
            tabDrive = "Laufwerk", tabLog = "Protokoll", tabSettings = "Einstellungen",
            connectHint = "USB-Laufwerk mit dem Handy verbinden und auf die Schaltfläche tippen.",
            checkDrive = "USB-Laufwerk prüfen", drive = "Laufwerk",
            passwordOrKey = "Kennwort oder Wiederherstellungsschlüssel", unlock = "Entsperren",
            showPassword = "Kennwort anzeigen",
            hidePassword = "Kennwort verbergen",
            bitLockerFound = "BitLocker-Laufwerk gefunden. Kennwort eingeben.",
            unlocking = "Wird entsperrt…", wrongPassword = "Falsches Kennwort oder falscher Wiederherstellungsschlüssel.",
            noDrive = "Kein USB-Laufwerk gefunden. Adapter und Stromversorgung prüfen.",
            usbDenied = "Der Zugriff auf das USB-Laufwerk wurde nicht erlaubt.",
            noFilesystem = "Auf diesem Laufwerk wurde weder ein BitLocker-Volume noch ein unterstütztes Dateisystem (NTFS, exFAT, FAT32) gefunden.",
            unlockedNotSupported = "Entsperrt, aber das Durchsuchen wird noch nicht unterstützt für:",
            fsNotDetected = "Entsperrt, aber das Dateisystem wurde nicht erkannt.",
            up = "Nach oben", closeDrive = "Laufwerk schließen", cancelCopy = "Kopieren abbrechen",
            emptyFolder = "(leerer Ordner)", copyConfirmTitle = "Auf das Handy kopieren?",
            copyConfirmBody = "Die Datei wird in Download/SimpleUSB gespeichert.",
            copy = "Kopieren", cancel = "Abbrechen", copying = "Kopiere", copiedTo = "Kopiert nach",
            copyCancelled = "Kopieren abgebrochen.", copyFailed = "Kopieren fehlgeschlagen",
            error = "Fehler", languageLabel = "Sprache", themeLabel = "Design",
            themeDark = "Dunkel", themeLight = "Hell", clearLog = "Protokoll löschen",
            rememberPasswordLabel = "Auf diesem Handy merken", rememberedListTitle = "Gemerkte Kennwörter",
            forgetRemembered = "Alle gemerkten Kennwörter vergessen",
            biometricGateLabel = "Vor automatischem Entsperren Fingerabdruck verlangen",
            biometricUnlockTitle = "Laufwerk entsperren",
            openHintShort = "Tippen: öffnen  ·  Lange drücken: zum Kopieren auswählen",
            opening = "Öffne", noAppForFile = "Keine App auf dem Handy kann diese Datei öffnen.",
            driveRemoved = "Das Laufwerk wurde getrennt.", filesCountSuffix = "Dateien",
            columnName = "Name", columnDate = "Datum", columnSize = "Größe",
            imageTooLarge = "Das Bild ist zu groß für die Anzeige.",
            imageDecodeFailed = "Dieses Bild kann nicht angezeigt werden.",
            aboutLabel = "Über die App", termsTitle = "Nutzungsbedingungen",
            termsAccept = "Ich akzeptiere", close = "Schließen", quit = "Beenden",
            termsText = """
                Simple USB liest nur Daten vom USB-Laufwerk und schreibt nichts darauf.

                Die App wird „wie besehen“ ohne jegliche Gewährleistung bereitgestellt. Der Autor haftet nicht für Verlust oder Beschädigung von Daten, für Schäden an Geräten oder für sonstige Schäden, die durch die Nutzung der App entstehen. Die Nutzung erfolgt auf eigene Gefahr.

                Bewahren Sie von wichtigen Daten immer eine Sicherungskopie auf. Trennen Sie das Laufwerk nicht, während gelesen oder kopiert wird.

                Bei Laufwerken, die Android selbst lesen kann, meldet das System nach dem Trennen möglicherweise, dass das Laufwerk unsicher entfernt wurde. Das ist eine Folge der Art, wie die App das Laufwerk übernimmt.

                Die App sendet weder das Kennwort noch den Wiederherstellungsschlüssel irgendwohin; sie hat keinen Internetzugriff. Gemerkte Kennwörter werden verschlüsselt nur auf diesem Handy gespeichert.

                BitLocker ist eine Marke von Microsoft. Diese App steht in keiner Verbindung zu Microsoft und wird von Microsoft nicht unterstützt.
            """.trimIndent()
        )
    ),
    Language(
        code = "fr", nativeName = "Français",
        strings = Strings(
            tabDrive = "Disque", tabLog = "Journal", tabSettings = "Réglages",
            connectHint = "Branchez le disque USB au téléphone et touchez le bouton.",
            checkDrive = "Vérifier le disque USB", drive = "Disque",
            passwordOrKey = "Mot de passe ou clé de récupération", unlock = "Déverrouiller",
            showPassword = "Afficher le mot de passe",
            hidePassword = "Masquer le mot de passe",
            bitLockerFound = "Disque BitLocker trouvé. Saisissez le mot de passe.",
            unlocking = "Déverrouillage…", wrongPassword = "Mot de passe ou clé de récupération incorrect.",
            noDrive = "Aucun disque USB trouvé. Vérifiez l'adaptateur et l'alimentation du disque.",
            usbDenied = "L'accès au disque USB n'a pas été autorisé.",
            noFilesystem = "Aucun volume BitLocker ni système de fichiers pris en charge (NTFS, exFAT, FAT32) n'a été trouvé sur ce disque.",
            unlockedNotSupported = "Déverrouillé, mais l'exploration n'est pas encore prise en charge pour :",
            fsNotDetected = "Déverrouillé, mais le système de fichiers n'a pas été reconnu.",
            up = "Remonter", closeDrive = "Fermer le disque", cancelCopy = "Annuler la copie",
            emptyFolder = "(dossier vide)", copyConfirmTitle = "Copier sur le téléphone ?",
            copyConfirmBody = "Le fichier sera enregistré dans Download/SimpleUSB.",
            copy = "Copier", cancel = "Annuler", copying = "Copie de", copiedTo = "Copié dans",
            copyCancelled = "Copie annulée.", copyFailed = "Échec de la copie",
            error = "Erreur", languageLabel = "Langue", themeLabel = "Thème",
            themeDark = "Sombre", themeLight = "Clair", clearLog = "Effacer le journal",
            rememberPasswordLabel = "Mémoriser sur ce téléphone", rememberedListTitle = "Mots de passe mémorisés",
            forgetRemembered = "Oublier tous les mots de passe mémorisés",
            biometricGateLabel = "Demander l'empreinte avant le déverrouillage automatique",
            biometricUnlockTitle = "Déverrouiller le disque",
            openHintShort = "Toucher : ouvrir  ·  Appui long : sélectionner pour copier",
            opening = "Ouverture de", noAppForFile = "Aucune application du téléphone ne peut ouvrir ce fichier.",
            driveRemoved = "Le disque a été débranché.", filesCountSuffix = "fichiers",
            columnName = "Nom", columnDate = "Date", columnSize = "Taille",
            imageTooLarge = "L'image est trop grande pour être affichée.",
            imageDecodeFailed = "Cette image ne peut pas être affichée.",
            aboutLabel = "À propos", termsTitle = "Conditions d'utilisation",
            termsAccept = "J'accepte", close = "Fermer", quit = "Quitter",
            termsText = """
                Simple USB ne fait que lire les données du disque USB et n'y écrit jamais rien.

                L'application est fournie « telle quelle », sans aucune garantie. L'auteur n'est pas responsable de la perte ou de l'endommagement de données, des dommages aux appareils ni de tout autre dommage résultant de l'utilisation de l'application. Vous utilisez l'application à vos propres risques.

                Conservez toujours une copie de sauvegarde des données importantes. Ne débranchez pas le disque pendant une lecture ou une copie.

                Pour les disques qu'Android sait lire lui-même, le système peut signaler après le débranchement que le disque a été retiré de façon non sécurisée. C'est une conséquence de la manière dont l'application prend en charge le disque.

                L'application n'envoie nulle part le mot de passe ni la clé de récupération ; elle n'a pas accès à Internet. Les mots de passe mémorisés sont conservés chiffrés sur ce téléphone uniquement.

                BitLocker est une marque de Microsoft. Cette application n'est ni affiliée à Microsoft ni approuvée par Microsoft.
            """.trimIndent()
        )
    ),
    Language(
        code = "es", nativeName = "Español",
        strings = Strings(
            tabDrive = "Disco", tabLog = "Registro", tabSettings = "Ajustes",
            connectHint = "Conecta el disco USB al teléfono y toca el botón.",
            checkDrive = "Comprobar disco USB", drive = "Disco",
            passwordOrKey = "Contraseña o clave de recuperación", unlock = "Desbloquear",
            showPassword = "Mostrar contraseña",
            hidePassword = "Ocultar contraseña",
            bitLockerFound = "Disco BitLocker encontrado. Introduce la contraseña.",
            unlocking = "Desbloqueando…", wrongPassword = "Contraseña o clave de recuperación incorrecta.",
            noDrive = "No se encontró ningún disco USB. Comprueba el adaptador y la alimentación del disco.",
            usbDenied = "No se permitió el acceso al disco USB.",
            noFilesystem = "No se encontró ningún volumen BitLocker ni sistema de archivos compatible (NTFS, exFAT, FAT32) en este disco.",
            unlockedNotSupported = "Desbloqueado, pero la exploración aún no es compatible con:",
            fsNotDetected = "Desbloqueado, pero no se reconoció el sistema de archivos.",
            up = "Subir", closeDrive = "Cerrar disco", cancelCopy = "Cancelar copia",
            emptyFolder = "(carpeta vacía)", copyConfirmTitle = "¿Copiar al teléfono?",
            copyConfirmBody = "El archivo se guardará en Download/SimpleUSB.",
            copy = "Copiar", cancel = "Cancelar", copying = "Copiando", copiedTo = "Copiado en",
            copyCancelled = "Copia cancelada.", copyFailed = "Error al copiar",
            error = "Error", languageLabel = "Idioma", themeLabel = "Tema",
            themeDark = "Oscuro", themeLight = "Claro", clearLog = "Borrar registro",
            rememberPasswordLabel = "Recordar en este teléfono", rememberedListTitle = "Contraseñas recordadas",
            forgetRemembered = "Olvidar todas las contraseñas recordadas",
            biometricGateLabel = "Pedir huella antes del desbloqueo automático",
            biometricUnlockTitle = "Desbloquear el disco",
            openHintShort = "Tocar: abrir  ·  Pulsación larga: seleccionar para copiar",
            opening = "Abriendo", noAppForFile = "Ninguna aplicación del teléfono puede abrir este archivo.",
            driveRemoved = "El disco se ha desconectado.", filesCountSuffix = "archivos",
            columnName = "Nombre", columnDate = "Fecha", columnSize = "Tamaño",
            imageTooLarge = "La imagen es demasiado grande para mostrarla.",
            imageDecodeFailed = "No se puede mostrar esta imagen.",
            aboutLabel = "Acerca de", termsTitle = "Condiciones de uso",
            termsAccept = "Acepto", close = "Cerrar", quit = "Salir",
            termsText = """
                Simple USB solo lee datos del disco USB y nunca escribe nada en él.

                La aplicación se ofrece «tal cual», sin garantía de ningún tipo. El autor no se hace responsable de la pérdida o el daño de datos, de daños en dispositivos ni de ningún otro daño derivado del uso de la aplicación. Usas la aplicación bajo tu propia responsabilidad.

                Guarda siempre una copia de seguridad de los datos importantes. No desconectes el disco mientras se lee o se copia.

                Con los discos que Android puede leer por sí mismo, el sistema puede avisar tras desconectarlos de que el disco se retiró de forma no segura. Es consecuencia de la forma en que la aplicación toma el control del disco.

                La aplicación no envía la contraseña ni la clave de recuperación a ningún sitio; no tiene acceso a Internet. Las contraseñas recordadas se guardan cifradas solo en este teléfono.

                BitLocker es una marca de Microsoft. Esta aplicación no está afiliada a Microsoft ni cuenta con su respaldo.
            """.trimIndent()
        )
    )
)

/**
 * Searches LANGUAGES from the front and returns the first entry whose code equals the argument
 * exactly, using case-sensitive String equality. If nothing matches, it returns LANGUAGES[0], the
 * English entry, so the result is never null. For example, languageFor("de") returns the Deutsch
 * entry, while languageFor("pt"), languageFor(""), languageFor("DE") and languageFor("en-US") all
 * fall back to English, because only whole, lowercase two-letter codes match. If two entries ever
 * shared a code, only the one earlier in the list could be returned. The lookup is a linear scan,
 * which costs little with five entries. LANGUAGES[0] relies on the list being non-empty; it holds
 * five entries, so that index always exists.
 */
fun languageFor(code: String): Language = LANGUAGES.firstOrNull { it.code == code } ?: LANGUAGES[0]
