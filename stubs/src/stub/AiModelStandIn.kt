// A plain stand-in for the AI model: no model runs here. It computes a "reasoning" and a reply from
// the prompt itself (restating it, counting its characters, echoing its key words and numbers), so
// each answer depends on what was asked, and the app's streaming, stop and regenerate paths can be
// exercised without a real model.
package stub

object AiModelStandIn {
    class Answer(val reasoning: String, val reply: String)

    /**
     * [turn] is the number of the user message in its conversation (1 for the first), [variant]
     * how many times this reply was generated before (0 for a first answer), [earlier] the
     * conversation's earlier user messages, oldest first.
     */
    fun answer(prompt: String, model: String, turn: Int, variant: Int, earlier: List<String>): Answer {
        val text = prompt.trim()
        val chars = text.codePointCount(0, text.length)
        val han = text.codePoints().filter { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }.count()
        val letters = text.count { it in 'a'..'z' || it in 'A'..'Z' }
        val digits = text.count { it.isDigit() }
        val lines = text.lines().size
        val words = keywords(text)
        val numbers = Regex("-?\\d+(\\.\\d+)?").findAll(text).map { it.value }.toList()
        val question = text.endsWith("?") || text.endsWith("？") ||
            listOf("吗", "什么", "怎么", "如何", "为什么", "哪", "why", "how", "what", "when", "where").any { text.contains(it, ignoreCase = true) }
        val snippet = text.replace('\n', ' ').let { if (it.length > 80) it.take(80) + "…" else it }
        val keywordText = if (words.isEmpty()) "（没有明显的关键词）" else words.joinToString("、") { "「${it.first}」" }

        val reasoning = buildString {
            append("第 $turn 轮，用户写道：「$snippet」。")
            append("共 $chars 个字符：汉字 $han 个、字母 $letters 个、数字 $digits 个，$lines 行。")
            append(if (question) "这是一个提问。" else "这是一段陈述。")
            append("关键词：$keywordText。")
            if (earlier.isNotEmpty()) append("此前用户还说过「${earlier.last().replace('\n', ' ').take(20)}」，回答时一并照应。")
            if (variant > 0) append("这是第 ${variant + 1} 次生成，换一种顺序来组织回答。")
            append("先复述，再逐条回应关键词，最后给出统计。")
        }
        val points = words.mapIndexed { i, (word, count) -> "${i + 1}. 「$word」出现 $count 次" + (if (word.any { it.isDigit() }) "，是一个数字" else "") + "。" }
        val reply = buildString {
            if (variant > 0) append("（第 ${variant + 1} 次回答）\n")
            append("你说的是：「$snippet」。\n\n")
            append(if (question) "这是一个问题。我是本地替身模型，只能根据你的原话来分析：\n" else "我把你的话整理如下：\n")
            (if (variant % 2 == 1) points.reversed() else points).forEach { append(it).append('\n') }
            if (points.isEmpty()) append("这段话里没有可以提取的关键词。\n")
            append("\n全文 $chars 个字符，其中汉字 $han 个、字母 $letters 个、数字 $digits 个。")
            if (numbers.size > 1) append("文中的数字 ${numbers.joinToString("、")} 合计为 ${numbers.sumOf { it.toBigDecimal() }.stripTrailingZeros().toPlainString()}。")
            if (earlier.isNotEmpty()) append("这是本对话的第 $turn 个问题，上一次你提到了「${earlier.last().replace('\n', ' ').take(20)}」。")
            append("\n\n（由 $model 替身模型根据你的输入计算生成。）")
        }
        return Answer(reasoning, reply)
    }

    /** Up to five key words with their counts: runs of Han characters (long runs cut in four), Latin words, numbers. */
    fun keywords(text: String): List<Pair<String, Int>> {
        val counts = LinkedHashMap<String, Int>()
        for (m in Regex("\\p{IsHan}+|[A-Za-z][A-Za-z0-9_'-]*|\\d+(\\.\\d+)?").findAll(text)) {
            val token = m.value
            val pieces = if (token.first().isLetter() && token.length > 6 && Character.UnicodeScript.of(token.codePointAt(0)) == Character.UnicodeScript.HAN) token.chunked(4) else listOf(token)
            for (p in pieces) if (p.length >= 2 || p.first().isDigit()) counts[p.lowercase()] = (counts[p.lowercase()] ?: 0) + 1
        }
        return counts.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key.length }).take(5).map { it.key to it.value }
    }

    /** Cuts a text into the small pieces that are streamed one by one. */
    fun chunks(text: String, size: Int = 6): List<String> = text.chunked(size)
}
