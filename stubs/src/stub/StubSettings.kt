package stub

/**
 * Settings of the stub server. Each field can be given on the command line as `--name=value`
 * (e.g. `--admin-email=admin@labapps.local`) or in the environment as `STUB_NAME`
 * (e.g. `STUB_ADMIN_EMAIL`); the command line wins.
 */
data class StubSettings(
    val port: Int = 0,
    val adminEmail: String = "admin@labapps.local",
    val adminPassword: String = "admin123",
    val maintenance: Boolean = false,
    val version: String = "1.0.1",
    val notes: String = "",
    val aiEnabled: Boolean = true,
    val aiModel: String = "stub-model",
    val aiTurns: Int = 20,
    val accessTokenSeconds: Long = 3600,
    /** Pause between two streamed AI chunks. */
    val aiDelayMillis: Long = 40,
) {
    companion object {
        fun from(args: Array<String>, env: Map<String, String> = System.getenv()): StubSettings {
            val given = HashMap<String, String>()
            env.forEach { (k, v) -> if (k.startsWith("STUB_")) given[k.removePrefix("STUB_").lowercase().replace('_', '-')] = v }
            for (arg in args) {
                require(arg.startsWith("--")) { "unknown argument: $arg" }
                val name = arg.removePrefix("--").substringBefore('=')
                given[name] = if ('=' in arg) arg.substringAfter('=') else "true"
            }
            val d = StubSettings()
            fun str(name: String, def: String) = given.remove(name) ?: def
            fun bool(name: String, def: Boolean) = given.remove(name)?.let { it.equals("true", true) || it == "1" } ?: def
            val s = StubSettings(
                port = str("port", d.port.toString()).toInt(),
                adminEmail = str("admin-email", d.adminEmail).trim().lowercase(),
                adminPassword = str("admin-password", d.adminPassword),
                maintenance = bool("maintenance", d.maintenance),
                version = str("version", d.version),
                notes = str("notes", d.notes),
                aiEnabled = bool("ai-enabled", d.aiEnabled),
                aiModel = str("ai-model", d.aiModel),
                aiTurns = str("ai-turns", d.aiTurns.toString()).toInt(),
                accessTokenSeconds = str("access-token-seconds", d.accessTokenSeconds.toString()).toLong(),
                aiDelayMillis = str("ai-delay-ms", d.aiDelayMillis.toString()).toLong(),
            )
            val unknownArgs = args.map { it.removePrefix("--").substringBefore('=') }.filter { it in given }
            require(unknownArgs.isEmpty()) { "unknown option(s): $unknownArgs" }
            return s
        }
    }
}
