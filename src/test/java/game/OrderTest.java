package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The activation offer (122): only a paid answer goes on; any other leads back to the offer. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderTest {

    @BeforeClass
    public static void startPhone() throws Throwable {
        Phone.start("http://127.0.0.1:1/");
        assertTrue(Phone.pressUntil(0, 122, 5000));
    }

    /** 激活 on the offer with the order form going to url; the answer shown in 120. */
    static String activate(String url) throws Throwable {
        System.setProperty("order.url", url);
        assertTrue(Phone.pressUntil(Phone.LEFT_SOFT, 121, 100));
        assertTrue(Phone.pressUntil(0, 120, 5000));
        return Phone.orderAnswer();
    }

    @Test
    public void a_noOrderServerShowsTheFailureAndGoesBackToTheOffer() throws Throwable {
        assertEquals("激活失败（状态码：2），请返回重试", activate("http://127.0.0.1:1/"));
        assertTrue("a key goes back to the offer", Phone.pressUntil(Phone.FIRE, 122, 100));
    }

    @Test
    public void b_anUnpaidAnswerGoesBackToTheOffer() throws Throwable {
        int port = order.OrderServer.start(0).getAddress().getPort();
        assertEquals("您还没有订购本业务，请先订购（状态码：115）", activate("http://127.0.0.1:" + port + "/"));
        assertTrue("a key goes back to the offer", Phone.pressUntil(Phone.FIRE, 122, 100));
    }

    @Test
    public void c_aPaidAnswerGoesOnToTheSoundPrompt() throws Throwable {
        assertTrue(activate(Phone.paidOrderServer()).endsWith("（状态码：1300）"));
        assertTrue("a key goes on with the start", Phone.pressUntil(Phone.FIRE, 7, 100));
    }
}
