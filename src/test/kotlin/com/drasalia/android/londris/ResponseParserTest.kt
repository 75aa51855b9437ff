/*
 * Feeds ResponseParser's static methods two kinds of input: Volley errors built by hand, with and
 * without a network response, and raw answer strings. A failed call carries its status and body in
 * a NetworkResponse, and the parser reads the JSON error's code and message from it. Answers that
 * aren't JSON fall back to the generic code.
 */
package com.drasalia.android.londris

import com.android.volley.NetworkResponse
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.drasalia.android.londris.parsers.ResponseParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The error paths of the parser that every screen's answer goes through. */
class ResponseParserTest {

    /**
     * The response carries the given status and body, not-modified false, 0 ms and no headers.
     */
    private fun failure(status: Int, body: String) =
        VolleyError(NetworkResponse(status, body.toByteArray(), false, 0, emptyList()))

    private val refused = """{"success": false, "error": {"code": "invalid_credentials", "message": "Wrong password."}}"""

    @Test
    fun errorCodeAndMessageOfAFailedCall() {
        val error = failure(400, refused)
        assertEquals("invalid_credentials", ResponseParser.parseErrorCode(error))
        assertEquals("Wrong password.", ResponseParser.parseErrorMessage(error))
        // Without a readable answer the code is the generic "error", which has a translation.
        assertEquals("error", ResponseParser.parseErrorCode(failure(502, "<html>Bad gateway</html>")))
        assertEquals("error", ResponseParser.parseErrorCode(TimeoutError()))
        // fixVolleyError turns a timeout that has no answer into an error whose message reads back
        // as the error's class name.
        assertEquals("TimeoutError", ResponseParser.parseErrorMessage(ResponseParser.fixVolleyError(TimeoutError())))
        // An error that already has a response comes back as the same instance.
        assertSame(error, ResponseParser.fixVolleyError(error))
    }

    @Test
    fun onlyASuccessfulAnswerIsSuccess() {
        assertTrue(ResponseParser.parseSuccess("""{"success": true}"""))
        assertFalse(ResponseParser.parseSuccess(refused))
        // An answer that isn't JSON counts as no success rather than throwing.
        assertFalse(ResponseParser.parseSuccess("<html>Bad gateway</html>"))
    }
}
