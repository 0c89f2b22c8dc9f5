/*
 * Builds a Profile from the JSON asset apps/<id>/app.json. It throws IllegalStateException when
 * the file is missing, the JSON is malformed, or id, name or url is blank. Hosts pass through
 * normalizedHost, so allowed-navigation entries ignore case, surrounding spaces and a trailing
 * dot.
 */
package es.dorvalia.webapps

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class ProfileLoader(private val context: Context) {
    fun load(profileId: String): Profile {
        val configPath = "apps/$profileId/app.json"
        val json = try {
            context.assets.open(configPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (error: FileNotFoundException) {
            throw IllegalStateException("Missing profile config asset: $configPath", error)
        }

        val config = try {
            JSONObject(json)
        } catch (error: JSONException) {
            throw IllegalStateException("Malformed profile config asset: $configPath", error)
        }

        val id = config.requiredString("id", configPath)
        val name = config.requiredString("name", configPath)
        val url = config.requiredString("url", configPath)
        val defaultHost = Uri.parse(url).host?.normalizedHost()
            ?: throw IllegalStateException("Profile $configPath has a URL without a hostname: $url")
        // Fall back to the profile's own host when no usable hosts are configured.
        val allowedNavigationHosts = config.optJSONArray("allowedNavigationHosts")
            ?.let { hosts ->
                buildSet {
                    for (index in 0 until hosts.length()) {
                        // Blank entries are dropped, and entries that normalize to the same host
                        // collapse in the set; for example, " Example.COM." and "example.com"
                        // leave one entry.
                        hosts.optString(index)?.takeIf { it.isNotBlank() }?.let { add(it.normalizedHost()) }
                    }
                }.ifEmpty { setOf(defaultHost) }
            }
            ?: setOf(defaultHost)

        // optString yields "" for an absent key, so a missing or blank customCss becomes null and
        // CssInjector skips injection.
        return Profile(
            id = id,
            name = name,
            url = url,
            allowedNavigationHosts = allowedNavigationHosts,
            customCss = config.optString("customCss").ifBlank { null }
        )
    }

    /**
     * optString makes an absent field read as empty, so it is reported the same way as a blank
     * one.
     */
    private fun JSONObject.requiredString(field: String, path: String): String {
        val value = optString(field)
        if (value.isBlank()) {
            throw IllegalStateException("Profile $path is missing required field: $field")
        }
        return value
    }
}

fun String.normalizedHost(): String = trim().removeSuffix(".").lowercase(Locale.ROOT)
