/*
 * Keeps all stub server state in maps and sets in memory, with plain mutable record classes, and
 * offers the helpers the routes share: password hashing, tokens, sessions, one-time codes,
 * friendship lookups and account deletion, plus validators that fail with 400. Ids come from
 * per-table counters that start at 1. tx runs a block while holding the Store's monitor, so blocks
 * run one at a time.
 */
package stub

import java.security.SecureRandom
import java.time.LocalDate
import java.time.Period
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class UserRec(val id: Long, var email: String, var nickname: String, var passwordHash: String, var role: String, val createdAt: String) {
    var avatarUrl: String? = null
    var bio: String? = null
    var disabled = false
    var deleted = false
    var birthDate: String? = null
    var phoneCountryCode: String? = null
    var phoneNumber: String? = null
    val active get() = !deleted && !disabled
}
class SessionRec(val userId: Long, val access: String, val accessExpires: Long, val refresh: String, val refreshExpires: Long)
class CodeRec(val code: String, val expires: Long, var attempts: Int = 0)
class ResetRec(val userId: Long, val expires: Long)
class FriendReq(val id: Long, val fromId: Long, val toId: Long, val createdAt: String)
class MsgRec(val id: Long, val senderId: Long, val receiverId: Long, val content: String, val contentType: String, val createdAt: String) {
    var read = false
}
class FileRec(val bytes: ByteArray, val contentType: String)
class ArticleRec(val slug: String, var a: ArticleDto, var version: String, var savedSeq: Long)
class CommentRec(val id: Long, val slug: String, val userId: Long, val parentId: Long?, val content: String, val createdAt: String) {
    var hidden = false
}
class FeedbackRec(val id: Long, val userId: Long?, val content: String, val diagnostics: String?, val createdAt: String)
class AuditRec(val id: Long, val actorId: Long, val action: String, val target: String, val details: String, val createdAt: String)
class ConvRec(val id: Long, val userId: Long, var title: String, val model: String, var updatedAt: String, var touched: Long)
class AiMsgRec(val id: Long, val convId: Long, val role: String, var content: String, var status: String, val createdAt: String) {
    var reasoning: String? = null
    var feedback = 0
}

/** All state of the stub server, in memory. Every read and change goes through [tx], one at a time. */
class Store(val settings: StubSettings) {
    private val random = SecureRandom()
    private val counters = HashMap<String, Long>()
    fun next(table: String): Long = ((counters[table] ?: 0L) + 1).also { counters[table] = it }

    val users = LinkedHashMap<Long, UserRec>()
    val sessionsByAccess = HashMap<String, SessionRec>()
    val sessionsByRefresh = HashMap<String, SessionRec>()
    val codes = HashMap<Pair<String, String>, CodeRec>()
    val resets = HashMap<String, ResetRec>()
    val friendReqs = LinkedHashMap<Long, FriendReq>()
    /**
     * Each friendship is held once, as the pair built by pair() with the smaller id first, and
     * friends() builds its lookup key the same way.
     */
    val friendships = HashSet<Pair<Long, Long>>()
    val messages = LinkedHashMap<Long, MsgRec>()
    val files = HashMap<String, FileRec>()
    val articles = LinkedHashMap<String, ArticleRec>()
    val comments = LinkedHashMap<Long, CommentRec>()
    val feedback = LinkedHashMap<Long, FeedbackRec>()
    val audits = LinkedHashMap<Long, AuditRec>()
    val convs = LinkedHashMap<Long, ConvRec>()
    val aiMessages = LinkedHashMap<Long, AiMsgRec>()

    fun <T> tx(block: Store.() -> T): T = synchronized(this) { block() }

    // ---- users and passwords ----

    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        // The stored form is "pbkdf2$<salt>$<hash>" in URL-safe Base64 without padding, and
        // checkPassword splits on '$', reading the salt from part 1 and the hash from part 2.
        return "pbkdf2$" + b64(salt) + "$" + b64(pbkdf2(password, salt))
    }
    fun checkPassword(u: UserRec, password: String?): Boolean {
        if (password == null) return false
        val parts = u.passwordHash.split('$')
        val expected = Base64.getUrlDecoder().decode(parts[2])
        return java.security.MessageDigest.isEqual(expected, pbkdf2(password, Base64.getUrlDecoder().decode(parts[1])))
    }
    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun token(prefix: String): String = prefix + b64(ByteArray(32).also { random.nextBytes(it) })
    fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

    fun createUser(email: String, nickname: String, password: String, role: String = "USER"): UserRec {
        val u = UserRec(next("user"), email, nickname, hashPassword(password), role, now())
        users[u.id] = u
        return u
    }
    /** A live (not deleted) account by e-mail. */
    fun userByEmail(email: String): UserRec? = users.values.firstOrNull { !it.deleted && it.email.equals(email.trim(), true) }
    fun liveUser(id: Long): UserRec = users[id]?.takeIf { !it.deleted } ?: fail(404, "用户不存在")
    fun nameOf(id: Long): String = users[id]?.nickname ?: "已删除用户"

    fun friends(a: Long, b: Long) = pair(a, b) in friendships
    fun pair(a: Long, b: Long) = if (a < b) a to b else b to a
    fun friendIds(of: Long): List<Long> = friendships.mapNotNull { (a, b) -> if (a == of) b else if (b == of) a else null }

    fun age(birthDate: String?): Int? = birthDate?.let { runCatching { Period.between(LocalDate.parse(it), LocalDate.now()).years }.getOrNull() }

    fun userDto(u: UserRec, viewer: Long?, requestId: Long? = null): UserDto {
        val private = viewer == u.id || users[viewer]?.role == "SUPER_ADMIN"
        return UserDto(
            id = u.id, email = u.email, nickname = u.nickname, avatarUrl = u.avatarUrl, bio = u.bio, createdAt = u.createdAt,
            isFriend = viewer != null && viewer != u.id && friends(viewer, u.id), requestId = requestId, role = u.role,
            disabled = u.disabled, birthDate = if (private) u.birthDate else null, age = age(u.birthDate),
            phoneCountryCode = if (private) u.phoneCountryCode else null, phoneNumber = if (private) u.phoneNumber else null,
        )
    }

    // ---- tokens ----

    fun issue(u: UserRec): LoginDto {
        val t = System.currentTimeMillis()
        val s = SessionRec(u.id, token("at_"), t + settings.accessTokenSeconds * 1000, token("rt_"), t + 30L * 24 * 3600 * 1000)
        sessionsByAccess[s.access] = s
        sessionsByRefresh[s.refresh] = s
        return LoginDto(s.access, s.refresh, userDto(u, u.id))
    }
    fun revoke(s: SessionRec) { sessionsByAccess.remove(s.access); sessionsByRefresh.remove(s.refresh) }
    fun revokeAll(userId: Long) = sessionsByAccess.values.filter { it.userId == userId }.forEach { revoke(it) }

    /** The user of a bearer access token: 401 for a missing/unknown/expired/revoked token, 403 for a disabled or deleted account. */
    fun authenticate(accessToken: String?): UserRec {
        val s = accessToken?.let { sessionsByAccess[it] } ?: fail(401, "登录已失效，请重新登录")
        if (s.accessExpires < System.currentTimeMillis()) fail(401, "登录已过期，请重新登录")
        val u = users[s.userId]
        if (u == null || !u.active) fail(403, ACCOUNT_GONE)
        return u
    }

    // ---- verification codes ----

    fun issueCode(email: String, purpose: String): String {
        val code = digits(6)
        codes[email to purpose] = CodeRec(code, System.currentTimeMillis() + 10 * 60_000)
        return code
    }
    /** Consumes the code when it matches; five wrong tries void it. */
    fun useCode(email: String, purpose: String, code: String?): Boolean {
        val c = codes[email to purpose] ?: return false
        if (c.expires < System.currentTimeMillis()) { codes.remove(email to purpose); return false }
        // Wrong or missing codes raise attempts: after tries 1 to 4 the code is kept, and the
        // fifth wrong try removes it.
        if (code == null || code.trim() != c.code) { if (++c.attempts >= 5) codes.remove(email to purpose); return false }
        codes.remove(email to purpose)
        return true
    }

    // ---- removing an account ----

    fun deleteAccount(u: UserRec) {
        u.deleted = true
        friendships.removeIf { it.first == u.id || it.second == u.id }
        friendReqs.values.removeIf { it.fromId == u.id || it.toId == u.id }
        val convIds = convs.values.filter { it.userId == u.id }.map { it.id }.toSet()
        convs.keys.removeAll(convIds)
        aiMessages.values.removeIf { it.convId in convIds }
    }

    fun audit(actorId: Long, action: String, target: String, details: String) {
        val id = next("audit")
        audits[id] = AuditRec(id, actorId, action, target, details, now())
    }

    companion object {
        const val ACCOUNT_GONE = "账号不存在或已停用"
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    }
}

/** Same rule as the app's validPhone: country "+1".."+999", 4..14 digits, at most 15 digits in all. */
fun validPhone(country: String, number: String, required: Boolean): Boolean {
    if (country.isEmpty() && number.isEmpty()) return !required
    return Regex("\\+[1-9][0-9]{0,2}").matches(country) && Regex("[0-9]{4,14}").matches(number) && country.length - 1 + number.length <= 15
}

/** Parses an ISO date (yyyy-MM-dd) that is not in the future, or fails with 400. */
fun birthDateOrFail(value: String): String {
    val d = runCatching { LocalDate.parse(value.trim()) }.getOrNull() ?: fail(400, "出生日期格式应为 YYYY-MM-DD")
    if (d.isAfter(LocalDate.now())) fail(400, "出生日期不能晚于今天")
    if (d.isBefore(LocalDate.of(1900, 1, 1))) fail(400, "出生日期无效")
    return d.toString()
}

fun nicknameOrFail(value: String): String {
    val n = value.trim()
    if (n.length !in 2..64) fail(400, "昵称长度需为2到64个字符")
    return n
}

fun bioOrFail(value: String): String {
    val b = value.trim()
    if (b.length > 500) fail(400, "个人简介不能超过500个字符")
    return b
}

fun newPasswordOrFail(value: String) {
    if (value.length < 6) fail(400, "密码至少6位")
    if (value.length > 128) fail(400, "密码不能超过128位")
}
