/*
 * Serves the stub's account endpoints: one-time codes, registration, login by password or code,
 * token refresh, a two-step password reset, client status and feedback, an admin feedback list,
 * revoking other sessions and closing an account. Each handler checks its request body first, then
 * does its lookups and changes inside one store.tx block, so they run under the Store's lock.
 * Mail, hub and AI calls come after the block returns. A reset needs /reset-password/verify first,
 * which hands out a reset token that /reset-password accepts for 15 minutes and then removes.
 */
package stub

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

val ApplicationCall.uid: Long get() = attributes[UserIdKey]

private val PURPOSES = setOf("REGISTER", "LOGIN", "RESET_PASSWORD")

/** /api/v1/auth/..., /api/v1/client/..., /api/v1/account/... and the admin feedback inbox. */
fun Route.authRoutes(app: StubServer) {
    val store = app.store
    route("/api/v1/auth") {
        post("/send-code") {
            val b = call.body<SendCodeBody>()
            val email = b.email.trim().lowercase()
            if (!Store.EMAIL.matches(email) || email.length > 254) fail(400, "请输入有效的邮箱地址")
            if (b.purpose !in PURPOSES) fail(400, "验证码用途无效")
            val code = store.tx {
                val u = userByEmail(email)
                if (b.purpose == "REGISTER" && u != null) fail(400, "该邮箱已注册")
                if (b.purpose != "REGISTER" && u == null) fail(400, "该邮箱未注册")
                if (b.purpose != "REGISTER" && u!!.disabled) fail(403, Store.ACCOUNT_GONE)
                issueCode(email, b.purpose)
            }
            app.mail.send(email, b.purpose, code)
            call.okEmpty()
        }
        post("/register") {
            val b = call.body<RegisterBody>()
            val email = b.email.trim().lowercase()
            if (!Store.EMAIL.matches(email) || email.length > 254) fail(400, "请输入有效的邮箱地址")
            val nickname = nicknameOrFail(b.nickname)
            newPasswordOrFail(b.password)
            if (b.password != b.confirmPassword) fail(400, "两次输入的密码不一致")
            if (b.birthDate.isBlank()) fail(400, "请填写出生日期")
            val birth = birthDateOrFail(b.birthDate)
            val country = b.phoneCountryCode.trim(); val phone = b.phoneNumber.trim()
            if (!validPhone(country, phone, required = true)) fail(400, "请检查国码和电话号码（总长度不超过15位）")
            val bio = bioOrFail(b.bio)
            val login = store.tx {
                if (userByEmail(email) != null) fail(400, "该邮箱已注册")
                if (!useCode(email, "REGISTER", b.code)) fail(400, "验证码错误或已过期")
                val u = createUser(email, nickname, b.password)
                u.birthDate = birth; u.phoneCountryCode = country; u.phoneNumber = phone; u.bio = bio.ifEmpty { null }
                issue(u)
            }
            call.ok(login)
        }
        post("/login") {
            val b = call.body<LoginBody>()
            val email = b.email.trim().lowercase()
            val login = store.tx {
                val u = userByEmail(email)
                val ok = when {
                    u == null -> false
                    !b.password.isNullOrEmpty() -> checkPassword(u, b.password)
                    !b.code.isNullOrBlank() -> useCode(email, "LOGIN", b.code)
                    else -> fail(400, "请输入密码或验证码")
                }
                if (!ok) fail(400, if (b.password.isNullOrEmpty()) "验证码错误或已过期" else "邮箱或密码错误")
                if (u!!.disabled) fail(403, Store.ACCOUNT_GONE)
                issue(u)
            }
            call.ok(login)
        }
        post("/refresh") {
            val b = call.body<RefreshBody>()
            val login = store.tx {
                val s = sessionsByRefresh[b.refreshToken] ?: fail(401, "登录已失效，请重新登录")
                if (s.refreshExpires < System.currentTimeMillis()) { revoke(s); fail(401, "登录已过期，请重新登录") }
                val u = users[s.userId]
                if (u == null || !u.active) fail(403, Store.ACCOUNT_GONE)
                // The old session is revoked before a new pair is issued, so each refresh token
                // works once.
                revoke(s)
                issue(u)
            }
            call.ok(login)
        }
        post("/reset-password/verify") {
            val b = call.body<VerifyBody>()
            val email = b.email.trim().lowercase()
            val grant = store.tx {
                val u = userByEmail(email) ?: fail(400, "验证码错误或已过期")
                if (!useCode(email, "RESET_PASSWORD", b.code)) fail(400, "验证码错误或已过期")
                val t = token("rs_")
                resets[t] = ResetRec(u.id, System.currentTimeMillis() + 15 * 60_000)
                ResetGrantDto(t)
            }
            call.ok(grant)
        }
        post("/reset-password") {
            val b = call.body<ResetBody>()
            store.tx {
                val r = resets[b.resetToken]?.takeIf { it.expires >= System.currentTimeMillis() } ?: fail(400, "重置凭证无效或已过期，请重新验证邮箱")
                newPasswordOrFail(b.newPassword)
                if (b.newPassword != b.confirmPassword) fail(400, "两次输入的密码不一致")
                val u = users[r.userId]?.takeIf { !it.deleted } ?: fail(400, "重置凭证无效或已过期，请重新验证邮箱")
                resets.remove(b.resetToken)
                u.passwordHash = hashPassword(b.newPassword)
                revokeAll(u.id)
            }
            call.okEmpty()
        }
    }

    route("/api/v1/client") {
        get("/status") {
            call.ok(ClientStatusDto(app.settings.maintenance, app.settings.version, app.settings.notes))
        }
        post("/feedback") {
            val b = call.body<FeedbackBody>()
            val content = b.content.trim()
            if (content.isEmpty()) fail(400, "请填写反馈内容")
            if (content.length > 2000) fail(400, "反馈内容不能超过2000个字符")
            if ((b.diagnostics?.length ?: 0) > 20_000) fail(400, "诊断信息过长")
            val id = store.tx {
                val id = next("feedback")
                feedback[id] = FeedbackRec(id, call.uid, content, b.diagnostics, now())
                id
            }
            call.ok(IdDto(id))
        }
    }

    get("/api/v1/admin/feedback") {
        val list = store.tx {
            requireAdmin(call.uid)
            feedback.values.reversed().drop(call.pageParam() * 20).take(20)
                .map { FeedbackEntryDto(it.id, it.userId, it.content, it.diagnostics, it.createdAt) }
        }
        call.ok(list)
    }

    route("/api/v1/account") {
        post("/sessions/revoke-others") {
            val b = call.body<PasswordBody>()
            val login = store.tx {
                val u = liveUser(call.uid)
                if (!checkPassword(u, b.password)) fail(400, "密码错误")
                revokeAll(u.id)
                issue(u)
            }
            app.hub.closeUser(login.user.id)
            call.ok(login)
        }
        post("/close") {
            val b = call.body<PasswordBody>()
            val id = store.tx {
                val u = liveUser(call.uid)
                if (!checkPassword(u, b.password)) fail(400, "密码错误")
                if (u.role == "SUPER_ADMIN") fail(403, "超级管理员账号不能注销")
                deleteAccount(u)
                u.id
            }
            app.ai.stopUser(id)
            app.hub.closeUser(id)
            call.okEmpty()
        }
    }
}

fun Store.requireAdmin(userId: Long): UserRec {
    val u = liveUser(userId)
    if (u.role != "SUPER_ADMIN") fail(403, "需要超级管理员权限")
    return u
}
