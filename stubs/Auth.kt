// Stand-in for the app's API server, which can't be had here: sign-in (captcha, register, login, two-factor
// codes per RFC 6238, device binding, token refresh rotating once, logout, the account).
package standin

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.asKotlinRandom

// RFC 6238: HMAC-SHA1 of the 30-second step, 6 digits; the secret is base32.
internal fun totp(secret: String, ms: Long): String {
    val key = ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (ch in secret.uppercase().filter { it in BASE32 }) {
        buffer = ((buffer shl 5) or BASE32.indexOf(ch)) and 0xffff
        bits += 5
        if (bits >= 8) { key.write((buffer shr (bits - 8)) and 0xff); bits -= 8 }
    }
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }.doFinal(ByteBuffer.allocate(8).putLong(ms / 30_000).array())
    val o = mac[19].toInt() and 0xf
    return "%06d".format((ByteBuffer.wrap(mac, o, 4).int and 0x7fffffff) % 1_000_000)
}
private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

private val RIMS = listOf("gold", "red", "blue", "green")
private val SYMBOLS = listOf("circle", "square", "star", "triangle", "diamond")
private val WORDS = mapOf(
    "en" to "Gold,Red,Blue,Green,circle,square,star,triangle,diamond,Tap the %s coins from the smallest value to the largest.",
    "uk" to "Золотий,Червоний,Синій,Зелений,коло,квадрат,зірка,трикутник,ромб,Натисніть монети з ободом «%s» від найменшого значення до найбільшого.",
    "ru" to "Золотой,Красный,Синий,Зелёный,круг,квадрат,звезда,треугольник,ромб,Нажмите монеты с ободом «%s» от меньшего значения к большему.",
)

// Tap the coins of one rim colour by ascending value: seven coins, three of that rim.
internal fun State.newCaptcha(action: String, presentation: String, locale: String): JSONObject {
    val words = (WORDS[locale] ?: WORDS.getValue("en")).split(',')
    val values = (1..9).shuffled(rnd).take(7)
    val rim = RIMS.random(rnd.asKotlinRandom())
    val rims = List(7) { if (it < 3) rim else (RIMS - rim).random(rnd.asKotlinRandom()) }.shuffled(rnd)
    val items = values.indices.map { i ->
        val symbol = SYMBOLS.random(rnd.asKotlinRandom())
        val rimLabel = words[RIMS.indexOf(rims[i])]
        val symbolLabel = words[4 + SYMBOLS.indexOf(symbol)]
        obj("id" to token("c").take(9), "label" to "$rimLabel $symbolLabel ${values[i]}", "symbol" to symbol, "symbol_label" to symbolLabel,
            "rim" to rims[i], "rim_label" to rimLabel, "value" to values[i])
    }
    val token = token("cap_")
    val c = Captcha(action, if (presentation == "text") "text" else "coins", items.filter { it.getString("rim") == rim }.sortedBy { it.getInt("value") }.map { it.getString("id") }, now() + 5 * MIN)
    captchas[token] = c
    return obj("token" to token, "action" to action, "difficulty" to "normal", "presentation" to c.presentation,
        "instruction" to words[9].format(words[RIMS.indexOf(rim)]), "expires_at" to c.expires / 1000, "items" to items.arr())
}

// Each challenge is used once, right or wrong; a failure carries a fresh one.
private fun State.checkCaptcha(body: JSONObject, action: String) {
    val locale = body.optString("locale", "en").take(2)
    fun fail(code: String, message: String, presentation: String = "coins"): Nothing = throw ApiError(422, code, message, newCaptcha(action, presentation, locale))
    val token = body.optString("captcha_token")
    if (token.isBlank()) fail("CAPTCHA_REQUIRED", "Solve the captcha to continue")
    val c = captchas.remove(token) ?: fail("CAPTCHA_INVALID", "The captcha is no longer valid")
    if (c.expires < now()) fail("CAPTCHA_EXPIRED", "The captcha has expired", c.presentation)
    if (body.optJSONArray("captcha_answer").strs() != c.answer) fail("CAPTCHA_INVALID", "The captcha answer is wrong", c.presentation)
}

private fun State.issueTokens(u: User, installation: String): JSONObject {
    val ttl = d.optLong("access_token_ttl_seconds", 3600)
    val s = Sess(u, token("at_"), token("rt_"), now() + ttl * 1000, now() + 30 * DAY, installation)
    sessions[s.access] = s
    refreshes[s.refresh] = s
    u.lastSeen = now()
    return obj("access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "Bearer", "expires_in" to ttl, "account" to u.json())
}

// An account bound to one installation, an installation to one account; retired installations.
private fun State.checkDevice(u: User, installation: String) {
    if (installation.isBlank()) return
    if (installation in d.optJSONArray("retired_installations").strs()) fail(403, "ANDROID_DEVICE_RETIRED", "This app installation has been retired")
    val otherAccount = users.any { it !== u && it.boundInstallation == installation }
    val otherDevice = u.boundInstallation != null && u.boundInstallation != installation
    if (otherAccount && otherDevice) fail(403, "ANDROID_DEVICE_BINDING_CONFLICT", "This account and this device are bound elsewhere")
    if (otherAccount) fail(403, "ANDROID_DEVICE_BOUND_TO_OTHER_ACCOUNT", "This device is bound to another account")
    if (otherDevice) fail(403, "ANDROID_ACCOUNT_BOUND_TO_OTHER_DEVICE", "This account is bound to another device")
}

internal fun ApiStandIn.authRoutes() {
    post("auth/captcha", 0) { c -> st.newCaptcha(c.body.optString("action").ifBlank { "login" }, c.body.optString("presentation"), c.body.optString("locale", "en").take(2)) }
    post("auth/register", 0) { c ->
        val b = c.body
        st.checkCaptcha(b, "register")
        val username = b.optString("username").trim()
        val email = b.optString("email").trim()
        val password = b.optString("password")
        if (!username.matches(Regex("\\w{3,32}"))) fail(422, "USERNAME_INVALID", "The username must be 3 to 32 letters, digits or _")
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(422, "EMAIL_INVALID", "Enter a valid email address")
        if (password.length < 8) fail(422, "PASSWORD_TOO_SHORT", "The password must have at least 8 characters")
        if (password != b.optString("password_confirmation")) fail(422, "PASSWORD_MISMATCH", "The passwords do not match")
        if (!b.optBoolean("rules")) fail(422, "RULES_NOT_ACCEPTED", "Accept the rules")
        if (st.userByName(username) != null) fail(422, "USERNAME_TAKEN", "This username is taken")
        if (st.users.any { it.email.equals(email, true) }) fail(422, "EMAIL_TAKEN", "This email is already registered")
        val u = User(st.nextId(), username, email, password, obj("email_verified" to false, "locale" to b.optString("locale", "en").take(2)))
        u.createdAt = st.now()
        st.users += u
        st.notify(u, "Welcome", "Your account $username is ready.")
        st.issueTokens(u, c.installation())
    }
    post("auth/login", 0) { c ->
        val b = c.body
        val login = b.optString("login").trim()
        if (login.isEmpty() || b.optString("password").isEmpty()) fail(422, "VALIDATION_ERROR", "Enter your login and password")
        val key = login.lowercase()
        // After a failed login the next one needs a captcha; a sent captcha is always checked.
        if (b.optString("captcha_token").isNotBlank() || key in st.failedLogins) st.checkCaptcha(b, "login")
        val u = st.users.firstOrNull { it.username.equals(login, true) || it.email.equals(login, true) }
        if (u == null || u.password != b.optString("password")) {
            st.failedLogins[key] = (st.failedLogins[key] ?: 0) + 1
            fail(401, "INVALID_CREDENTIALS", "Wrong login or password")
        }
        st.failedLogins.remove(key)
        st.checkDevice(u, c.installation())
        u.locale = b.optString("locale", u.locale).take(2)
        if (u.totp == null) return@post st.issueTokens(u, c.installation())
        val token = st.token("tc_")
        st.totps[token] = TotpChallenge(u, st.now() + 5 * MIN, c.installation())
        obj("requires_totp" to true, "challenge_token" to token, "expires_in" to 300)
    }
    post("auth/totp/verify", 0) { c ->
        val token = c.body.optString("challenge_token")
        val ch = st.totps[token]?.takeIf { it.expires > st.now() } ?: fail(401, "TOTP_CHALLENGE_EXPIRED", "The sign-in has expired, sign in again")
        val code = c.body.optString("code").filter { it.isDigit() }
        if ((-1..1).none { totp(ch.user.totp!!, st.now() + it * 30_000L) == code }) {
            if (++ch.tries >= 5) st.totps.remove(token)
            fail(422, "INVALID_TOTP_CODE", "The two-factor code is wrong")
        }
        st.totps.remove(token)
        st.issueTokens(ch.user, c.installation().ifBlank { ch.installation })
    }
    post("auth/refresh", 0) { c ->
        // A refresh token is exchanged once; the old pair stops working.
        val s = st.refreshes.remove(c.body.optString("refresh_token"))?.takeIf { !it.revoked && it.refreshExp > st.now() }
            ?: fail(401, "INVALID_REFRESH_TOKEN", "Your session has expired, sign in again")
        s.revoked = true
        st.issueTokens(s.user, c.installation().ifBlank { s.installation })
    }
    post("auth/logout") { c ->
        c.sess!!.revoked = true
        st.refreshes.remove(c.sess!!.refresh)
        obj("logged_out" to true)
    }
    get("me") { c -> c.u.json() }
}
