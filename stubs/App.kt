// Stand-in for the app's API server, which can't be had here: app version and update APK, the banner
// page (/aads), the launch interstitial with its images (/assets/images/…), online presence.
package standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Random
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The update APK: a stored-only ZIP built deterministically from the data's seed and the version. */
internal fun State.apk(): ByteArray = apkCache.getOrPut(versionCode) {
    val random = Random(version.getLong("apk_seed") + versionCode)
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        fun entry(name: String, data: ByteArray) {
            val e = ZipEntry(name)
            e.method = ZipEntry.STORED
            e.size = data.size.toLong()
            e.compressedSize = e.size
            e.crc = CRC32().apply { update(data) }.value
            e.time = 315_576_000_000L
            zip.putNextEntry(e)
            zip.write(data)
            zip.closeEntry()
        }
        entry("AndroidManifest.xml", "<manifest package=\"com.cybetra.app\" android:versionCode=\"$versionCode\" android:versionName=\"${versionName()}\"/>".toByteArray())
        entry("classes.dex", ByteArray(version.optInt("apk_size", 8192)).also { random.nextBytes(it) })
        entry("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: api stand-in\r\n".toByteArray())
    }
    out.toByteArray()
}

internal fun State.versionName() =
    if (versionCode == version.getInt("latest_version_code")) version.getString("latest_version_name") else "V$versionCode"

internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** A small PNG drawn in code: a checker of the colour and a darker shade. */
internal fun png(width: Int, height: Int, rgb: Int): ByteArray {
    val raw = ByteArrayOutputStream()
    for (y in 0 until height) {
        raw.write(0)
        for (x in 0 until width) {
            val dark = if ((x / 24 + y / 24) % 2 == 0) 0 else 40
            for (shift in intArrayOf(16, 8, 0)) raw.write(((rgb shr shift and 0xff) - dark).coerceAtLeast(0))
        }
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, content: ByteArray) {
        val t = type.toByteArray()
        data.writeInt(content.size); data.write(t); data.write(content)
        data.writeInt(CRC32().apply { update(t); update(content) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

internal fun ApiStandIn.image(name: String): Raw {
    val ad = st.d.optJSONArray("interstitials").objs().firstOrNull { it.optString("image") == name }
        ?: fail(404, "NOT_FOUND", "No such image")
    return Raw(200, "image/png", png(480, 270, Integer.parseInt(ad.optString("color", "#2563eb").removePrefix("#"), 16)))
}

/** The banner page the app frames; its unit id arrives in the URL fragment, read by the page's script. */
internal fun ApiStandIn.aadsPage(): Raw {
    val banner = st.d.getJSONObject("banner")
    val ads = banner.optJSONArray("ads").objs()
    val ad = ads[(st.bannerViews++ % ads.size.coerceAtLeast(1))]
    val html = """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>body{margin:0;font-family:sans-serif}a{display:flex;align-items:center;justify-content:center;height:100vh;background:#0f172a;color:#e2e8f0;text-decoration:none}</style></head>
<body><a id="ad" href="${ad.optString("url")}" target="_blank">${ad.optString("text")}</a>
<script>var unit=location.hash.slice(1);if(unit!=="${banner.getString("unit_id")}"){document.getElementById("ad").textContent="Unknown ad unit";}</script></body></html>"""
    return Raw(200, "text/html; charset=utf-8", html.toByteArray())
}

internal fun ApiStandIn.appRoutes() {
    get("app/version", 0) { c ->
        val installed = c.q("version_code")?.toIntOrNull() ?: 0
        val update = st.versionCode > installed
        val apk = st.apk()
        obj(
            "latest_version_code" to st.versionCode, "latest_version_name" to st.versionName(), "update_available" to update,
            "force_update" to (update && (st.forceUpdate || installed < st.version.optInt("min_supported_version_code"))),
            "download_url" to "${PREFIX}app/download", "download_sha256" to sha256(apk), "download_size" to apk.size,
            "release_notes" to st.version.loc("release_notes", c.q("locale") ?: "en"),
        )
    }
    get("app/download", 0) { Raw(200, "application/vnd.android.package-archive", st.apk()) }
    get("ads/banner", 0) {
        val banner = st.d.getJSONObject("banner")
        obj("unit_id" to banner.getString("unit_id"), "page_path" to "/aads", "size" to banner.optString("size", "320x50"))
    }
    get("presence/online") { obj("count" to st.users.count { it.lastSeen > st.now() - 5 * MIN }) }
    get("app/interstitial/next") { c ->
        // An ad the user saw within the frequency cap, or one whose budget is spent, is not served again.
        val cap = st.d.optLong("interstitial_cap_minutes", 30) * MIN
        val ad = st.d.optJSONArray("interstitials").objs().firstOrNull { ad ->
            val id = ad.getLong("id")
            st.adSpent(id) + ad.getLong("cost_micros") <= ad.getLong("budget_micros") &&
                st.adSessions.values.none { it.user === c.u && it.adId == id && it.impressionAt > st.now() - cap }
        } ?: return@get obj("ad" to null)
        val s = AdSession(st.token("isess_"), c.u, ad.getLong("id"), ad.getLong("cost_micros"))
        st.adSessions[s.id] = s
        obj("ad" to obj(
            "session_id" to s.id, "title" to ad.loc("title", c.locale()), "body" to ad.loc("body", c.locale()), "url" to ad.getString("url"),
            "button_label" to ad.loc("button_label", c.locale()), "cost_micros" to s.cost, "duration_seconds" to ad.optInt("duration_seconds", 10),
            "image_url" to "/assets/images/${ad.getString("image")}",
        ))
    }
    post("app/interstitial/impression") { c ->
        val s = st.adSession(c)
        if (s.impressionAt == 0L) s.impressionAt = st.now()
        obj("session_id" to s.id, "recorded" to true)
    }
    post("app/interstitial/click") { c ->
        val s = st.adSession(c)
        if (s.impressionAt == 0L) fail(409, "IMPRESSION_REQUIRED", "The ad was not shown")
        val first = !s.clicked
        s.clicked = true
        obj("session_id" to s.id, "recorded" to first)
    }
}

internal class AdSession(val id: String, val user: User, val adId: Long, val cost: Long) {
    var impressionAt = 0L
    var clicked = false
}

internal fun State.adSpent(adId: Long) = adSessions.values.filter { it.adId == adId && it.impressionAt > 0 }.sumOf { it.cost }
private fun State.adSession(c: Call) = adSessions[c.body.optString("session_id")]?.takeIf { it.user === c.u }
    ?: fail(404, "AD_SESSION_NOT_FOUND", "Unknown ad session")
