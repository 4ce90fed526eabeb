/*
 * Builds a shareable PDF from a JSON request: either a practice sheet of questions with optional
 * figures, answer lines and an answer key, or a marked paper made of one to four full-page images
 * plus optional notes. createShareIntent parses the request, deletes day-old exports from a cache
 * subfolder, and hands a Pages cursor over a PdfDocument to the matching builder. Pages owns the
 * open page and a vertical position y; each drawing call advances y and opens a new page when
 * content would pass BOTTOM. The written file is offered through FileProvider in a chooser intent
 * that grants read access.
 */
package com.cynoren.parent

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Base64
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

internal object StudyMintPdf {
    /**
     * With MARGIN 40 these give CONTENT_WIDTH 515 and BOTTOM 802, in PDF points.
     */
    private const val WIDTH = 595
    private const val HEIGHT = 842
    private const val MARGIN = 40
    private const val CONTENT_WIDTH = WIDTH - 2 * MARGIN
    private const val BOTTOM = HEIGHT - MARGIN

    fun createShareIntent(context: Context, payload: String): Intent {
        val request = JSONObject(payload)
        val kind = request.getString("kind")
        require(kind == "practice" || kind == "marked")
        val shareDirectory = File(context.cacheDir, "shared-pdfs").apply { mkdirs() }
        // Drop exports older than one day before creating a new one.
        val cutoff = System.currentTimeMillis() - 86_400_000L
        shareDirectory.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.deleteRecursively() }
        // A random subfolder per export keeps repeated exports from overwriting one another's
        // fixed file name.
        val exportDirectory = File(shareDirectory, UUID.randomUUID().toString()).apply { mkdir() }
        val file = File(exportDirectory, if (kind == "practice") "StudyMint-Practice.pdf" else "StudyMint-Marked-Paper.pdf")
        try {
            val document = PdfDocument()
            val pages = Pages(document)
            try {
                if (kind == "practice") practice(pages, request) else marked(pages, request)
                pages.finish()
                file.outputStream().use(document::writeTo)
            } finally {
                // finish clears page, so after a successful build this call does nothing; it only
                // closes a page left open when building threw.
                pages.finish()
                document.close()
            }
            // The authority is the package name plus ".pdf", so the provider must be registered
            // under exactly that name.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.pdf", file)
            return Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting clipData alongside EXTRA_STREAM lets the read-permission flag reach the
                // URI through the chooser.
                clipData = ClipData.newRawUri(file.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }.let { Intent.createChooser(it, null) }
        } catch (failure: Exception) {
            // Any failure removes the whole export folder, including a partial PDF, and then
            // rethrows.
            exportDirectory.deleteRecursively()
            throw failure
        }
    }

    private fun practice(pages: Pages, request: JSONObject) {
        val questions = request.getJSONArray("questions")
        // Between 1 and 500 questions are accepted; anything else throws IllegalArgumentException.
        require(questions.length() in 1..500)
        pages.newPage(request.getString("title"))
        pages.text(request.optString("subtitle"), 12f)
        questions.forEachObject { index, question ->
            pages.ensure(110)
            pages.text("${index + 1}. ${question.getString("topic")}", 12f, true)
            pages.text(question.getString("question"), 13f)
            // A blank or absent visual skips the figure; the bitmap is recycled even when drawing
            // it throws.
            question.optString("visual").takeIf(String::isNotBlank)?.let { source ->
                val image = bitmap(source)
                try {
                    pages.figure(image, 170)
                } finally {
                    image.recycle()
                }
            }
            // Reserves room so the label and the answer lines, which add 45 to y without checking
            // the page end, start on the same page.
            pages.ensure(54)
            pages.text(request.getString("answerLabel"), 11f)
            pages.answerLines()
        }
        // The answer key always starts on a fresh page under its own heading, numbered with the
        // same indexes as the questions.
        pages.newPage(request.getString("answerKey"))
        questions.forEachObject { index, question ->
            pages.ensure(54)
            // A blank answer falls back to teacherReview, so question 3 without an answer prints
            // "3. " followed by that text.
            pages.text("${index + 1}. ${question.optString("answer").ifBlank { request.getString("teacherReview") }}", 13f, true)
            pages.text(question.optString("explanation"), 11f)
            pages.space(12)
        }
    }

    private fun marked(pages: Pages, request: JSONObject) {
        val images = request.getJSONArray("images")
        require(images.length() in 1..4)
        for (index in 0 until images.length()) {
            pages.newPage("")
            val image = bitmap(images.getString(index))
            try {
                // Each image gets its own untitled page, scaled to fit 515 by 762 and centered on
                // the page both ways.
                pages.figure(image, BOTTOM - MARGIN, true)
            } finally {
                image.recycle()
            }
        }
        // Notes are optional; a missing or empty array ends the document after the images.
        val notes = request.optJSONArray("notes") ?: return
        if (notes.length() == 0) return
        pages.newPage(request.getString("notesTitle"))
        for (index in 0 until notes.length()) pages.text(notes.getString(index), 12f)
    }

    private fun bitmap(encoded: String): Bitmap {
        val prefix = "data:image/jpeg;base64,"
        // Only base64 JPEG data URLs are accepted; any other input throws before decoding.
        require(encoded.startsWith(prefix))
        val data = Base64.decode(encoded.substring(prefix.length), Base64.DEFAULT)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions, and a zero size means the bytes did not decode,
        // which require rejects.
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        // Downsample by powers of two until the longest side is at most 2400 px.
        val options = BitmapFactory.Options()
        // inSampleSize starts at 0, so it is treated as 1; a 6000 px side gives 6000, 3000, then
        // 1500, stopping at inSampleSize 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize.coerceAtLeast(1) > 2_400) {
            options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
        }
        return requireNotNull(BitmapFactory.decodeByteArray(data, 0, data.size, options))
    }

    private inline fun JSONArray.forEachObject(action: (Int, JSONObject) -> Unit) {
        for (index in 0 until length()) action(index, getJSONObject(index))
    }

    private class Pages(private val document: PdfDocument) {
        private var page: PdfDocument.Page? = null
        /**
         * One-based, incremented before each startPage and printed by finish.
         */
        private var pageNumber = 0
        /**
         * Reused as the title whenever ensure or text overflow opens a continuation page, so a
         * section's heading repeats on each of its pages.
         */
        private var heading = ""
        private var y = MARGIN
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        fun newPage(title: String = heading) {
            finish()
            heading = title
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, pageNumber).create())
            page!!.canvas.drawColor(Color.WHITE)
            y = MARGIN
            // A blank title, as the image pages use, draws no heading and leaves y at MARGIN.
            if (title.isNotBlank()) {
                text(title, 22f, true)
                space(10)
            }
        }

        fun ensure(height: Int) {
            if (y + height > BOTTOM) newPage()
        }

        fun space(height: Int) {
            y += height
        }

        fun text(value: String, size: Float, bold: Boolean = false) {
            var remaining = value.trim()
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = size
                color = Color.rgb(21, 34, 44)
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
            // Draw as many lines as fit on the current page, then continue on a new one.
            while (remaining.isNotEmpty()) {
                val full = layout(textPaint, remaining)
                // Counts the leading lines whose bottoms still fit above BOTTOM at the current y.
                val visibleLines = (0 until full.lineCount).takeWhile { y + full.getLineBottom(it) <= BOTTOM }.size
                // When not even the first line fits, a new page is opened and the same text is
                // laid out again.
                if (visibleLines == 0) {
                    newPage()
                    continue
                }
                val end = full.getLineEnd(visibleLines - 1)
                // When only some lines fit, the text up to the last fitting line is laid out again
                // so only those lines are drawn; the rest continues on the next pass.
                val part = if (visibleLines == full.lineCount) full else layout(textPaint, remaining.substring(0, end).trimEnd())
                val canvas: Canvas = page!!.canvas
                canvas.save()
                canvas.translate(MARGIN.toFloat(), y.toFloat())
                part.draw(canvas)
                canvas.restore()
                // A 7-point gap follows every drawn block.
                y += part.height + 7
                remaining = remaining.substring(end).trimStart()
            }
        }

        private fun layout(textPaint: TextPaint, text: CharSequence) = StaticLayout.Builder
            .obtain(text, 0, text.length, textPaint, CONTENT_WIDTH)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(3f, 1f)
            .build()

        fun figure(image: Bitmap, maxHeight: Int, centerVertically: Boolean = false) {
            // The smaller ratio wins: a 1030 by 515 image with maxHeight 170 scales by 0.33 to
            // about 340 by 170; small images are enlarged.
            val scale = minOf(CONTENT_WIDTH.toFloat() / image.width, maxHeight.toFloat() / image.height)
            val width = image.width * scale
            val height = image.height * scale
            ensure(height.toInt())
            val left = (WIDTH - width) / 2f
            // Centered images ignore y for placement but still advance it.
            val top = if (centerVertically) (HEIGHT - height) / 2f else y.toFloat()
            page!!.canvas.drawBitmap(image, null, RectF(left, top, left + width, top + height), paint)
            y += height.toInt() + 8
        }

        fun answerLines() {
            paint.color = Color.LTGRAY
            // Two grey rules, 8 and 26 below y, then y moves 45 down.
            listOf(8, 26).forEach { offset ->
                val lineY = (y + offset).toFloat()
                page!!.canvas.drawLine(MARGIN.toFloat(), lineY, (WIDTH - MARGIN).toFloat(), lineY, paint)
            }
            y += 45
        }

        /**
         * Draws the page number starting at the right margin near the bottom; clearing page makes
         * later calls no-ops until newPage opens another.
         */
        fun finish() { page?.let {
            paint.color = Color.DKGRAY
            paint.textSize = 10f
            it.canvas.drawText(pageNumber.toString(), (WIDTH - MARGIN).toFloat(), (HEIGHT - 18).toFloat(), paint)
            document.finishPage(it)
            page = null
        } }
    }
}
