/*
 * Holds one web app profile's settings, read from its app.json asset.
 */
package es.dorvalia.webapps

data class Profile(
    val id: String,
    val name: String,
    val url: String,
    val allowedNavigationHosts: Set<String>,
    val customCss: String?
)
