/*
 * Unit tests for the cookie parser, the random sampler and the null-tolerant comparison of
 * primitives with their wrappers.
 */
package com.landaren.user.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvino.genshingachaexporter.utils.WrapsUtils;

import org.junit.Test;

import java.util.Set;

public class UtilsTest {
    @Test
    public void cookieDecodesUtf8EscapesAndValidates() {
        // login_ticket=a=b must give "a=b", so a cookie item is split only at its first '='.
        CookieUtils cookie = new CookieUtils("name=%E7%A5%88%E6%84%BF; login_uid=1; login_ticket=a=b");
        assertEquals("祈愿", cookie.getCookieValue("name"));
        assertEquals("a=b", cookie.getLoginTicket());
        assertTrue(cookie.validate());
        // Lower-case escapes must decode the same as upper-case ones. A malformed escape such as
        // %ZZ must leave the value as it was typed instead of failing.
        CookieUtils pasted = new CookieUtils("name=%e7%a5%88%e6%84%bf; login_uid=100%ZZ");
        assertEquals("祈愿", pasted.getCookieValue("name"));
        assertEquals("100%ZZ", pasted.getLoginUid());
        assertFalse(new CookieUtils("login_uid=1; ltoken=x").validate());
        // A null cookie string must validate as false rather than throw.
        assertFalse(new CookieUtils(null).validate());
    }

    @Test
    public void cookieToStringJoinsItems() {
        // Compared as sets, so the order in which toString joins the items does not matter.
        assertEquals(Set.of("a=1", "b=2"), Set.of(new CookieUtils("a=1; b=2").toString().split("; ")));
    }

    @Test
    public void sampleDrawsFromTheGivenCharacters() {
        assertTrue(RandomUtil.sample("abc", 100).matches("[abc]{100}"));
    }

    @Test
    public void wrapsEqualsToleratesNull() {
        // A primitive compared with an equal wrapper must be true. A null wrapper must give false
        // rather than throw on unboxing.
        assertTrue(WrapsUtils.equals(1, Integer.valueOf(1)));
        assertFalse(WrapsUtils.equals(1, (Integer) null));
        assertFalse(WrapsUtils.equals(true, (Boolean) null));
    }
}
