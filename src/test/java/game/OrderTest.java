package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class OrderTest {

    @Test
    public void noOrderServerShowsTheFailureWithItsCode() throws Throwable {
        Phone.start("http://127.0.0.1:1/");
        assertTrue(Phone.pressUntil(0, 122, 5000));
        assertTrue(Phone.pressUntil(Phone.LEFT_SOFT, 121, 100));
        assertTrue(Phone.pressUntil(0, 120, 5000));
        assertEquals("激活失败（状态码：2），请返回重试", Phone.orderAnswer());
        assertTrue("a key goes on with the start", Phone.pressUntil(Phone.FIRE, 7, 100));
    }
}
