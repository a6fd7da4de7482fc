/*
 * Checks the configured origin once, then sorts URLs against it: any page on the origin, the home
 * stage alone or with a query or fragment, and the fixed checkout shape. The constructor rebuilds
 * a canonical origin and rejects any input that differs from it.
 */
package world.elm.arena;

import java.net.URI;
import java.util.regex.Pattern;

final class ArenaUrls {
  /**
   * matches() must cover the whole string: one positive integer of up to nineteen digits with no
   * leading zero, then a final slash.
   */
  private static final Pattern CHECKOUT =
      Pattern.compile("https://pay\\.vendor\\.example/pay/[1-9][0-9]{0,18}/");

  final String origin;
  final String home;

  ArenaUrls(String configured) {
    URI u = URI.create(configured);
    String host = u.getHost();
    int port = u.getPort();
    // Uppercase hosts and IP literals fail the host pattern, and the payment host is refused as
    // the endpoint.
    if (!"https".equals(u.getScheme()) || host == null
        || host.length() > 253 || !host.matches("[a-z0-9.-]+\\.[a-z]{2,63}")
        || host.equals("pay.vendor.example") || port == 0 || port > 65535) {
      throw new IllegalArgumentException("Expected an Arena HTTPS DNS origin");
    }
    // A missing port (-1) or 443 is left out, so a configured ":443" fails the equality check
    // below as redundant.
    origin = "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
    home = origin + "/";
    if (!configured.equals(origin) && !configured.equals(home)) {
      throw new IllegalArgumentException("No credentials, paths, redundant port or query allowed");
    }
  }

  boolean isOrigin(String value) { return origin.equals(value) || home.equals(value); }

  boolean isPage(String value) {
    // Matching on home instead of origin keeps a longer host that only begins with the origin text
    // from counting as a page.
    return value != null && (origin.equals(value) || value.startsWith(home));
  }

  boolean isStage(String value) {
    return isOrigin(value) || value != null
        && (value.startsWith(home + "?") || value.startsWith(home + "#"));
  }

  static boolean isCheckout(String value) {
    return value != null && CHECKOUT.matcher(value).matches();
  }
}
