/*
 * Checks two plain rules without Android. ArenaUrls accepts only the one https game host,
 * optionally with a non-default port, and exposes its origin and home. ArenaLanguage.select lets a
 * cookie choose the language ahead of the system language.
 */
package world.elm.arena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ArenaRulesTest {
  @Test public void endpointIsTheCanonicalHttpsOrigin() {
    assertEquals("https://game.vendor.example",
        new ArenaUrls("https://game.vendor.example").origin);
    assertEquals("https://game.vendor.example:8443/",
        new ArenaUrls("https://game.vendor.example:8443/").home);
    // Each refused URL breaks one rule: plain http, an uppercase host letter, an IP address,
    // another host on the same domain, a path past the root, or an explicit default port 443.
    for (String refused : new String[] {"http://game.vendor.example/",
        "https://Game.vendor.example/", "https://10.0.0.1/", "https://pay.vendor.example/",
        "https://game.vendor.example/play", "https://game.vendor.example:443/"}) {
      // The URL doubles as the assertion message, so a failure names the input that was wrongly
      // accepted.
      assertThrows(refused, IllegalArgumentException.class, () -> new ArenaUrls(refused));
    }
  }

  @Test public void firstArenaLangCookieWinsOverTheSystem() {
    // Only the first arena_lang cookie counts, and it overrides the system language en.
    assertEquals("pl", ArenaLanguage.select("en", "a=1; arena_lang=pl; arena_lang=en"));
    assertEquals("en", ArenaLanguage.select("pl", "arena_lang=en"));
    // An unsupported cookie value such as de is ignored and the system pl is kept. With no
    // cookies, an unsupported system language de falls back to en.
    assertEquals("pl", ArenaLanguage.select("pl", "arena_lang=de"));
    assertEquals("en", ArenaLanguage.select("de", null));
  }
}
