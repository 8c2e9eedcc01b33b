package app.cybevio

import java.net.URLEncoder

/** Un compte/portail Xtream Codes : serveur + identifiants. */
class XtreamAccount(server: String, val user: String, val pass: String, val name: String = "") {
    val base = normalize(server)

    /** Identifiant stable pour séparer les favoris et les sources par portail. */
    val id: String get() = "${base}|$user".hashCode().toUInt().toString(16)

    /** Libellé d'affichage : le nom donné, ou l'hôte du serveur suivi de l'utilisateur par défaut. */
    val label: String get() = name.ifBlank { base.substringAfter("://").substringBefore('/') } +
        if (name.isBlank()) " ($user)" else ""

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** URL d'appel de l'API player_api.php (action=null => infos du compte). */
    fun api(action: String?, extra: String = ""): String =
        "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
        (if (action == null) "" else "&action=$action") + extra

    fun liveUrl(id: String, ext: String) = "$base/live/${enc(user)}/${enc(pass)}/$id.$ext"
    fun movieUrl(id: String, ext: String) = "$base/movie/${enc(user)}/${enc(pass)}/$id.$ext"
    fun episodeUrl(id: String, ext: String) = "$base/series/${enc(user)}/${enc(pass)}/$id.$ext"

    companion object {
        /** Nettoie une URL serveur : retire les espaces autour et les / finaux, et ajoute http:// si aucun schéma n'est donné. */
        fun normalize(s: String): String {
            var v = s.trim().trimEnd('/')
            if (!v.startsWith("http://") && !v.startsWith("https://")) v = "http://$v"
            return v
        }
    }
}
