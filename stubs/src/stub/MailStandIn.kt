// A plain stand-in for the mail service: nothing is sent. "Sending" prints one line
// `[mail] to=<email> purpose=<purpose> code=<code>` to the server log (stdout) and keeps the mail
// in an outbox in memory, so tests and a person at the console can read the codes.
package stub

import java.util.concurrent.CopyOnWriteArrayList

class MailStandIn {
    data class Mail(val to: String, val purpose: String, val code: String, val sentAt: String)

    val outbox = CopyOnWriteArrayList<Mail>()

    fun send(to: String, purpose: String, code: String) {
        outbox += Mail(to, purpose, code, now())
        println("[mail] to=$to purpose=$purpose code=$code")
        System.out.flush()
    }

    /** The last code mailed to [email] (any purpose), or null. */
    fun lastCode(email: String): String? = outbox.lastOrNull { it.to.equals(email.trim(), ignoreCase = true) }?.code

    /** The last code mailed to [email] for [purpose], or null. */
    fun lastCode(email: String, purpose: String): String? =
        outbox.lastOrNull { it.to.equals(email.trim(), ignoreCase = true) && it.purpose == purpose }?.code
}
