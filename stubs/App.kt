// Stand-in for the app's API server, which can't be had here: app version and update APK, the banner page
// (/aads), the launch interstitial with its images (/assets/images/…), online presence.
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

internal class AdSession(val id: String, val user: User, val adId: Long, val cost: Long) {
    var shownAt = 0L
    var clicked = false
}

// The update APK: a stored ZIP from the data's seed and the version, the same bytes every time.
private fun State.apk(): ByteArray = apkCache.getOrPut(versionCode) {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        fun entry(name: String, data: ByteArray) {
            zip.putNextEntry(ZipEntry(name).apply {
                method = ZipEntry.STORED; size = data.size.toLong(); compressedSize = size; crc = CRC32().apply { update(data) }.value; time = 315_576_000_000L
            })
            zip.write(data)
            zip.closeEntry()
        }
        // Unlike an APK that Android's package installer accepts, this archive has a plain-text
        // AndroidManifest.xml instead of compiled binary XML, random bytes where classes.dex
        // should hold a dex file, and no signature. It serves only as fixed bytes whose size and
        // SHA-256 app/version reports.
        entry("AndroidManifest.xml", "<manifest package=\"com.cybetra.app\" versionCode=\"$versionCode\" versionName=\"${versionName()}\"/>".toByteArray())
        entry("classes.dex", ByteArray(version.optInt("apk_size", 8192)).also { Random(version.getLong("apk_seed") + versionCode).nextBytes(it) })
    }
    out.toByteArray()
}

private fun State.versionName() = if (versionCode == version.getInt("latest_version_code")) version.getString("latest_version_name") else "V$versionCode"

// A PNG drawn in code: a checker of the colour and a darker shade.
private fun png(width: Int, height: Int, rgb: Int): ByteArray {
    val raw = ByteArrayOutputStream()
    for (y in 0 until height) {
        raw.write(0)
        for (x in 0 until width) for (shift in intArrayOf(16, 8, 0)) raw.write(((rgb shr shift and 0xff) - (x / 24 + y / 24) % 2 * 40).coerceAtLeast(0))
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, content: ByteArray) {
        data.writeInt(content.size); data.write(type.toByteArray()); data.write(content)
        data.writeInt(CRC32().apply { update(type.toByteArray()); update(content) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).array())
    chunk("IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { it.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

internal fun ApiStandIn.image(name: String): Raw {
    val ad = st.d.optJSONArray("interstitials").objs().firstOrNull { it.optString("image") == name } ?: fail(404, "NOT_FOUND", "No such image")
    return Raw(200, "image/png", png(480, 270, ad.getString("color").removePrefix("#").toInt(16)))
}

// The banner page; its script reads the unit id from the URL fragment. Banners rotate.
internal fun ApiStandIn.aadsPage(): Raw {
    val banner = st.d.getJSONObject("banner")
    val ads = banner.getJSONArray("ads").objs()
    val ad = ads[st.bannerViews++ % ads.size]
    return Raw(200, "text/html; charset=utf-8", ("<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>" +
        "<body style=\"margin:0;font-family:sans-serif\"><a id=\"ad\" href=\"${ad.getString("url")}\" style=\"display:block;padding:12px;background:#0f172a;color:#e2e8f0\">" +
        "${ad.getString("text")}</a><script>if(location.hash.slice(1)!==\"${banner.getString("unit_id")}\")document.getElementById(\"ad\").textContent=\"Unknown ad unit\";</script></body></html>").toByteArray())
}

private fun State.adSession(c: Call) = adSessions[c.body.optString("session_id")]?.takeIf { it.user === c.u } ?: fail(404, "AD_SESSION_NOT_FOUND", "Unknown ad session")

internal fun ApiStandIn.appRoutes() {
    get("app/version", 0) { c ->
        val installed = c.q("version_code")?.toIntOrNull() ?: 0
        val update = st.versionCode > installed
        val apk = st.apk()
        obj("latest_version_code" to st.versionCode, "latest_version_name" to st.versionName(), "update_available" to update,
            "force_update" to (update && (st.forceUpdate || installed < st.version.optInt("min_supported_version_code"))),
            "download_url" to "${PREFIX}app/download", "download_size" to apk.size, "release_notes" to st.version.loc("release_notes", c.locale()),
            "download_sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
    }
    get("app/download", 0) { Raw(200, "application/vnd.android.package-archive", st.apk()) }
    get("ads/banner", 0) { obj("unit_id" to st.d.getJSONObject("banner").getString("unit_id"), "page_path" to "/aads") }
    get("presence/online") { obj("count" to st.users.count { it.lastSeen > st.now() - 5 * MIN }) }
    get("app/interstitial/next") { c ->
        // Not again within the frequency cap, nor past the budget.
        val cap = st.d.optLong("interstitial_cap_minutes", 30) * MIN
        val ad = st.d.optJSONArray("interstitials").objs().firstOrNull { ad ->
            val id = ad.getLong("id")
            st.adSessions.values.filter { it.adId == id && it.shownAt > 0 }.sumOf { it.cost } + ad.getLong("cost_micros") <= ad.getLong("budget_micros") &&
                st.adSessions.values.none { it.user === c.u && it.adId == id && it.shownAt > st.now() - cap }
        } ?: return@get obj("ad" to null)
        val s = AdSession(st.token("ad_"), c.u, ad.getLong("id"), ad.getLong("cost_micros")).also { st.adSessions[it.id] = it }
        obj("ad" to obj("session_id" to s.id, "title" to ad.loc("title", c.locale()), "body" to ad.loc("body", c.locale()), "url" to ad.getString("url"),
            "button_label" to ad.loc("button_label", c.locale()), "cost_micros" to s.cost, "duration_seconds" to ad.optInt("duration_seconds", 10),
            "image_url" to "/assets/images/${ad.getString("image")}"))
    }
    post("app/interstitial/impression") { c ->
        val s = st.adSession(c)
        if (s.shownAt == 0L) s.shownAt = st.now()
        obj("session_id" to s.id, "recorded" to true)
    }
    post("app/interstitial/click") { c ->
        val s = st.adSession(c)
        if (s.shownAt == 0L) fail(409, "IMPRESSION_REQUIRED", "The ad was not shown")
        obj("session_id" to s.id, "recorded" to !s.clicked).also { s.clicked = true }
    }
}
