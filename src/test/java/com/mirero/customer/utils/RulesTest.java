/*
 * Checks small utility rules directly: date parsing, URL query parsing and scanned-code cleanup.
 * It also checks that HttpRequester treats a non-success HTTP status as an error, using a JDK
 * HttpServer on a local port.
 */
package com.mirero.customer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/** The rules the app rests on that no other test reaches: unreadable dates, link queries, scanned codes and failed requests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void aDateThatDoesNotFitItsPatternIsNull() {
        // Text that does not match the pattern gives null rather than an exception.
        assertNull(DateUtil.strToDate("MM/dd/yyyy", "4 March"));
    }

    @Test
    public void linkQueriesAreDecodedAndScannedCodesCleaned() {
        // Both %20 and + decode to a space, and a key with no = maps to an empty string. The #top
        // fragment is not part of the last value, which leaves three keys.
        Map<String, String> params = CommonUtil.getURLParamsMap("app_back_paypal_pay?token=A%20B&PayerID=p+q&flag#top");
        assertEquals("A B", params.get("token"));
        assertEquals("p q", params.get("PayerID"));
        assertEquals("", params.get("flag"));
        assertEquals(3, params.size());

        // The code parameter is decoded and cut down to letters and digits: AB-12%2034 becomes
        // AB-12 34, then AB1234.
        assertEquals("AB1234", CommonUtil.getInstance().cardCodeRegex("https://www.busapp.example/v?code=AB-12%2034"));
        // Text that is not such a link comes back as it was, with its spaces and ! kept.
        assertEquals("not a code!", CommonUtil.getInstance().cardCodeRegex("not a code!"));
    }

    @Test
    public void anAnswerOtherThanSuccessIsAFailure() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 means the answer has no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            new HttpRequester().doGet(root + "/fail");
            fail("a 500 answer must throw");
        } catch (IOException expected) {
            // Page.openUrl shows movie-wifi-error.html on this
        } finally {
            // Runs whether or not doGet threw, so the server never outlives the test.
            server.stop(0);
        }
    }
}
