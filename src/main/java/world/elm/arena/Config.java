/*
 * Supplies the endpoint MainActivity hands to ArenaUrls, whose constructor throws on any other
 * shape.
 */
package world.elm.arena;

/**
 * Endpoint configuration. Accepted shape: an HTTPS origin with optional
 * nonstandard port and optional final slash. The payment host is reserved for
 * the checkout page opened in the browser.
 */
final class Config {
  static final String URL = "https://game.vendor.example/";
}
