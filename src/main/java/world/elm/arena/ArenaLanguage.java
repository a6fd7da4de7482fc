/*
 * Returns pl or en. The first arena_lang cookie pair naming either language wins; otherwise the
 * system language decides, and anything but Polish gives en.
 */
package world.elm.arena;

final class ArenaLanguage {
  private ArenaLanguage() {}

  static String select(String system, String cookies) {
    if (cookies != null) for (String cookie : cookies.split(";")) switch (cookie.trim()) {
      case "arena_lang=pl": return "pl";
      case "arena_lang=en": return "en";
      default:
    }
    return "pl".equals(system) ? "pl" : "en";
  }
}
