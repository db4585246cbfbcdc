/*
 * Renders a markdown string as a Compose column. MarkdownText splits the string into lines,
 * gathers fenced ``` sections into CodeBlock boxes and passes every other non-blank line to
 * MarkdownLine, which picks a style from the line's prefix. Numbered, bullet and plain lines also
 * go through parseInline, which builds an AnnotatedString with bold, italic, code and link spans.
 * The only state is the fence flag and buffer held during one MarkdownText pass.
 */
package com.garletro.clone.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garletro.clone.ui.theme.AppColors

@Composable
fun MarkdownText(markdown: String, modifier: Modifier = Modifier) {
    // Normalising "\r\n" first means a trailing carriage return cannot defeat exact checks such as
    // trimmed == "---".
    val lines = markdown.replace("\r\n", "\n").split("\n")
    Column(modifier = modifier.fillMaxWidth()) {
        // inCode flips on each fence line, and codeBuf gathers the lines between an opening and a
        // closing fence, adding back each newline. Any text after ``` on a fence line is dropped.
        var inCode = false
        val codeBuf = StringBuilder()
        for (l in lines) {
            if (l.trimStart().startsWith("```")) {
                if (inCode) {
                    CodeBlock(codeBuf.toString())
                    codeBuf.clear()
                }
                inCode = !inCode
                continue
            }
            if (inCode) { codeBuf.append(l).append("\n"); continue }
            if (l.isBlank()) { Spacer(Modifier.height(4.dp)); continue }
            MarkdownLine(l)
        }
        // A fence that is never closed still shows its gathered lines at the end, unless it
        // gathered nothing.
        if (inCode && codeBuf.isNotEmpty()) CodeBlock(codeBuf.toString())
    }
}

@Composable
private fun MarkdownLine(line: String) {
    val trimmed = line.trimStart()
    // Each leading whitespace character counts as one. Half of that count becomes start padding in
    // dp, so a four-space indent gives 2.dp.
    val indent = line.length - trimmed.length
    val pad = Modifier.padding(start = (indent / 2).dp)
    // Plain lines fall through to the last branch, which receives the untrimmed line and no indent
    // padding.
    when {
        trimmed.startsWith("# ") -> Text(trimmed.removePrefix("# "), modifier = pad, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        trimmed.startsWith("## ") -> Text(trimmed.removePrefix("## "), modifier = pad, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        trimmed.startsWith("### ") -> Text(trimmed.removePrefix("### "), modifier = pad, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        trimmed.startsWith("> ") -> Text(trimmed.removePrefix("> "), modifier = pad.padding(start = 8.dp).background(AppColors.surface, RoundedCornerShape(4.dp)).padding(6.dp), style = MaterialTheme.typography.bodyMedium.copy(color = AppColors.textSecondary))
        trimmed == "---" || trimmed == "***" -> Spacer(Modifier.height(4.dp).fillMaxWidth().background(AppColors.divider))
        // The anchored pattern matches text such as "3. step". The whole line, number included, is
        // kept and styled inline.
        Regex("^\\d+\\.\\s").containsMatchIn(trimmed) -> Text(parseInline(trimmed), modifier = pad, style = MaterialTheme.typography.bodyLarge)
        // Only one marker is stripped here. The bullet glyph is then prepended to the
        // inline-parsed rest of the line.
        trimmed.startsWith("- ") || trimmed.startsWith("* ") -> Text(AnnotatedString("• ") + parseInline(trimmed.removePrefix("- ").removePrefix("* ")), modifier = pad, style = MaterialTheme.typography.bodyLarge)
        else -> Text(parseInline(line), style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun CodeBlock(code: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surfaceVariant, RoundedCornerShape(8.dp))
            .padding(10.dp)
    ) {
        // trimEnd drops the final newline that MarkdownText appends to every buffered code line.
        Text(text = code.trimEnd(), color = AppColors.textPrimary, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

private fun parseInline(text: String): AnnotatedString = buildAnnotatedString {
    // Simple inline: **bold**, *italic*, `code`, [text](url)
    // "**" is listed before "*" so bold is not read as two italics. The lazy ".*?" stops at the
    // nearest closing marker.
    val pattern = Regex("(\\*\\*.*?\\*\\*|`.*?`|\\*.*?\\*|\\[.*?\\]\\(.*?\\))")
    // cursor marks the end of the text already copied. Each match first appends the plain text
    // before it, then its styled token, and then moves cursor past the match.
    var cursor = 0
    pattern.findAll(text).forEach { m ->
        append(text.substring(cursor, m.range.first))
        val token = m.value
        when {
            token.startsWith("**") && token.endsWith("**") -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(token.removePrefix("**").removeSuffix("**")) }
            token.startsWith("`") && token.endsWith("`") -> withStyle(
                SpanStyle(fontFamily = FontFamily.Monospace, background = AppColors.surfaceVariant, color = AppColors.primary)
            ) { append(token.removePrefix("`").removeSuffix("`")) }
            // Links are checked before the single-asterisk branch, so "[a](b)" is never mistaken
            // for italics.
            token.startsWith("[") -> {
                val mm = Regex("\\[(.*?)\\]\\((.*?)\\)").find(token)
                if (mm != null) {
                    // The URL is stored as a "URL" string annotation spanning only the link label,
                    // and pop() closes it.
                    pushStringAnnotation("URL", mm.groupValues[2])
                    withStyle(SpanStyle(color = AppColors.primary, textDecoration = TextDecoration.Underline)) { append(mm.groupValues[1]) }
                    pop()
                } else append(token)
            }
            // For example, "*a*" becomes an italic "a".
            token.startsWith("*") && token.endsWith("*") -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(token.removePrefix("*").removeSuffix("*")) }
            else -> append(token)
        }
        cursor = m.range.last + 1
    }
    // The text after the last match, or the whole string if nothing matched, is appended unstyled.
    append(text.substring(cursor))
}
