package com.mirero.customer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

/** The rules the jobs rest on: tracker times, link queries, scanned codes and failed requests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void stationTimesAreTwelveHourTimesTheTrackerReadsBack() {
        assertEquals("12:00 AM", DateUtil.minuteToStr(0));
        assertEquals("12:00 PM", DateUtil.minuteToStr(720));
        assertEquals("11:59 PM", DateUtil.minuteToStr(1439));
        String at = "03/04/2025 " + DateUtil.minuteToStr(780);
        assertEquals("13:00", DateUtil.dateToStr("HH:mm", DateUtil.strToDate("MM/dd/yyyy hh:mm aa", at)));
        assertNull(DateUtil.strToDate("MM/dd/yyyy", "4 March"));
    }

    @Test
    public void linkQueriesAreDecodedAndScannedCodesCleaned() {
        Map<String, String> params = CommonUtil.getURLParamsMap("app_back_paypal_pay?token=A%20B&PayerID=p+q&flag#top");
        assertEquals("A B", params.get("token"));
        assertEquals("p q", params.get("PayerID"));
        assertEquals("", params.get("flag"));
        assertEquals(3, params.size());
        assertTrue(CommonUtil.getURLParamsMap("app_back_paypal_cancel").isEmpty());

        assertEquals("AB1234", CommonUtil.getInstance().cardCodeRegex("https://www.busapp.example/v?code=AB-12%2034"));
        assertEquals("not a code!", CommonUtil.getInstance().cardCodeRegex("not a code!"));
    }

    @Test
    public void anAnswerOtherThanSuccessIsAFailureAndAPostWithoutParamsIsEmpty() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length + 1);
            exchange.getResponseBody().write(("[" + new String(body)).getBytes());
            exchange.close();
        });
        server.start();
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("[", new HttpRequester().doPost(root + "/token", null));
            assertEquals("[a=1+2", new HttpRequester().doPost(root + "/token", Map.of("a", "1 2")));
            try {
                new HttpRequester().doGet(root + "/fail");
                fail("a 500 answer must throw");
            } catch (IOException expected) {
                // Page.openUrl shows movie-wifi-error.html on this
            }
        } finally {
            server.stop(0);
        }
    }
}
