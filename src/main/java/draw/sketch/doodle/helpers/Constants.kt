package draw.sketch.doodle.helpers

/**
 * Ad unit ids, the Dropbox app key and the PlayFab title-data server. The server link and its
 * secret key are settings, the system properties playfab.link and playfab.key, whose defaults
 * point at the title-data stand-in on this machine (stubs/playfab).
 */
const val ADMOB_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
const val ADMOB_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
const val MOPUB_BANNER_ID = "b195f8dd8ded45fe847ad89ed1d016da"
const val DROPBOX_APP_KEY = "doodle-dropbox-app-key"
val PLAYFAB_SERVER_LINK: String get() = System.getProperty("playfab.link", "http://localhost:8321/")
val PLAYFAB_SECRET_KEY: String get() = System.getProperty("playfab.key", "local-title-data-key")
