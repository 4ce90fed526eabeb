/*
 * Tests of the sharePdf bridge. Each test builds a JSON payload, sends it through callBridge from
 * a background thread, and then waits with awaitShare for either a share chooser or a failure
 * toast. The shared PDF is read back through the content resolver, and its pages are counted with
 * PDFBox. Files go into a shared-pdfs folder in the cache dir, which the tests check for
 * leftovers, provider metadata and removal of old exports.
 */
package com.cynoren.parent

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import org.apache.pdfbox.Loader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StudyMintPdfTest {
    /**
     * Launched on first use. JUnit makes a new instance for each test, so each test gets its own
     * activity.
     */
    private val activity by lazy { launch() }
    private val exports get() = File(activity.cacheDir, "shared-pdfs")

    /** FileProvider keeps its paths per authority across tests, while each test has a new data folder. */
    @Before
    fun forgetFileProviderPaths() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Builds a 120×80 JPEG of one colour as a base64 data URL, the form that figures and marked
     * images take.
     */
    private fun jpeg(color: Int) = ByteArrayOutputStream().let {
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        "data:image/jpeg;base64," + Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Questions are numbered from 1. Only question 1 has a figure and question 2 has an empty
     * answer, so practice(3) gives the answers "1", "" and "3".
     */
    private fun practice(questions: Int, figure: String = jpeg(Color.BLUE)) = JSONObject()
        .put("kind", "practice").put("title", "Fractions").put("subtitle", "Week 3")
        .put("answerLabel", "Answer:").put("answerKey", "Answer key").put("teacherReview", "Ask your teacher")
        .put("questions", JSONArray((1..questions).map {
            JSONObject().put("topic", "Topic $it").put("question", "Question $it?").put("answer", if (it == 2) "" else "$it")
                .put("visual", if (it == 1) figure else "")
        })).toString()

    /**
     * A marked paper made of the given images plus two fixed notes.
     */
    private fun marked(vararg images: String) = JSONObject().put("kind", "marked")
        .put("images", JSONArray(images)).put("notes", JSONArray(listOf("Check question 2", "Well done")))
        .put("notesTitle", "Notes").toString()

    private fun share(payload: String): Intent? {
        // true means the request was accepted. The PDF is finished later, so the result is
        // collected with awaitShare.
        assertEquals(true, activity.callBridge("StudyMintAndroid", "sharePdf", payload))
        return activity.awaitShare()
    }

    private fun pages(shared: Intent) = Loader.loadPDF(activity.contentResolver.openInputStream(shared.stream)!!.readBytes()).use { it.numberOfPages }

    @Test
    fun practiceSheetIsSharedAsAPdf() {
        val shared = share(practice(3))!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("application/pdf", shared.type)
        assertTrue(shared.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(shared.stream, shared.clipData!!.getItemAt(0).uri)
        assertTrue(shared.stream.toString().startsWith("content://com.cynoren.parent.pdf/"))
        // Three questions, one with a figure, are expected to fill two pages.
        assertEquals(2, pages(shared))
    }

    @Test
    fun markedPaperHasAPagePerImageThenTheNotes() {
        // Two images, each on its own page, plus one notes page make three pages.
        assertEquals(3, pages(share(marked(jpeg(Color.RED), jpeg(Color.GREEN)))!!))
    }

    @Test
    fun badRequestsToastAndLeaveNoExportWhileBusyAndOversizedAreRefused() {
        // The cases are an unknown kind, no questions, 501 questions, a PNG image in a marked
        // paper, and a JPEG data URL with a four-character body.
        val bad = listOf(
            practice(1).replace("\"practice\"", "\"quiz\""), practice(0), practice(501),
            marked("data:image/png;base64,iVBORw0KGgo="), practice(1, "data:image/jpeg;base64,AAAA")
        )
        for (payload in bad) {
            // Reset so that awaitShare sees only this payload's toast.
            ShadowToast.reset()
            assertNull(share(payload))
            assertEquals(activity.getString(R.string.pdf_share_failed), ShadowToast.getTextOfLatestToast())
            // A failed request must leave the export folder empty or absent.
            assertArrayEquals(emptyArray<String>(), exports.list().orEmpty())
        }

        ShadowToast.reset()
        assertEquals(true, activity.callBridge("StudyMintAndroid", "sharePdf", practice(1)))
        // A second request while the first is still running is refused at once with false.
        assertEquals(false, activity.callBridge("StudyMintAndroid", "sharePdf", practice(1)))
        // Waits for the first request to finish so the size check below is not refused as busy.
        activity.awaitShare()!!
        // A payload of 24,000,001 characters is refused directly with false.
        assertEquals(false, activity.callBridge("StudyMintAndroid", "sharePdf", " ".repeat(24_000_001)))
    }

    @Test
    fun receivingAppReadsThePdfThroughTheProvider() {
        val uri = share(practice(1))!!.stream
        // Expects each export in its own subfolder: here exactly one subfolder holding one file.
        val file = exports.listFiles()!!.single().listFiles()!!.single()
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(file.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("application/pdf", activity.contentResolver.getType(uri))
        assertArrayEquals(file.readBytes(), activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun exportsOverADayOldAreDeleted() {
        val now = System.currentTimeMillis()
        // 86,400,000 ms is a day, so old is a day and a minute old while recent is an hour old,
        // and only old should be gone after a share.
        val old = File(exports, "old").apply { mkdirs(); setLastModified(now - 86_400_000L - 60_000) }
        val recent = File(exports, "recent").apply { mkdirs(); setLastModified(now - 3_600_000) }
        share(practice(1))!!
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }
}
