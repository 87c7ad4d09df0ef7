/*
 * Tests how CashmaticHelper keeps its token, against an HTTPS cash-machine server on loopback.
 * levels() runs getAllLevels and waits up to 10 s on a blocking queue for its callback, which may
 * answer on another thread. Tokens are planted with setToken and read back with getToken to show
 * whether a call reused, renewed or replaced them.
 */
package it.alsanor.qromo.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CashmaticServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CashmaticHelperTest {
    private val servers = mutableListOf<CashmaticServer>()

    @After
    fun stop() {
        servers.forEach { it.stop() }
        System.clearProperty("cashmatic.tokenTtl")
    }

    /**
     * Port 0 lets the system pick a free port, and each server is kept in the list so stop() can
     * shut it after the test.
     */
    private fun server() = CashmaticServer.start(0).also { servers.add(it) }

    private fun levels(helper: CashmaticHelper): CashmaticResult {
        val answer = LinkedBlockingQueue<CashmaticResult>()
        helper.getAllLevels { answer.put(it) }
        return answer.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
    }

    @Test
    fun tokenLoginRenewalExpiryAndOneRetry() {
        val server = server()
        val good = CashmaticHelper("127.0.0.1", server.port(), "cashmatic", "admin")
        assertEquals(0, levels(good).code)
        val (first, expires) = good.getToken()!!
        // expires is an absolute time in ms; being more than 3,500,000 ms ahead matches a lifetime
        // of about 3600 s.
        assertTrue(expires > System.currentTimeMillis() + 3_500_000)

        // A helper with a wrong password shows which way its token went: only a login can fail.
        val wrong = CashmaticHelper("127.0.0.1", server.port(), "cashmatic", "bad")
        // An expired planted token has to be replaced by a login, which the wrong password fails.
        // A token 30 s from expiry is renewed instead, which needs no password and gives a
        // different token.
        wrong.setToken(first, System.currentTimeMillis() - 1)
        assertEquals("Wrong username or password", levels(wrong).message)
        wrong.setToken(first, System.currentTimeMillis() + 30_000)
        assertEquals(0, levels(wrong).code)
        assertNotEquals(first, wrong.getToken()!!.first)

        // Once the server expires every token, one the helper believes has 10 minutes left gets
        // 401. The single retry is a login: it fails for the wrong password, while good logs in
        // again and gets a fresh token.
        server.expireTokens()
        wrong.setToken(wrong.getToken()!!.first, System.currentTimeMillis() + 600_000)
        assertEquals("Wrong username or password", levels(wrong).message)
        assertEquals(0, levels(good).code)
        assertNotEquals(first, good.getToken()!!.first)

        // A lifetime of 0 s makes each token expired as soon as it is issued, so even after the
        // one retry the call gets 401, which the helper reports as a failure carrying the HTTP
        // status line.
        System.setProperty("cashmatic.tokenTtl", "0")
        val refusing = CashmaticHelper("127.0.0.1", server().port(), "cashmatic", "admin")
        val result = levels(refusing)
        assertEquals(listOf(false, "HTTP 401 Unauthorized"), listOf(result.isSuccess, result.message))
    }
}
