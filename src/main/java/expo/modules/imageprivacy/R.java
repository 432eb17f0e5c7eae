package expo.modules.imageprivacy;

/**
 * Resource identifiers of this module.
 *
 * This should be used as the source of truth when referring to any
 * resources in Java and XML, but should not be edited manually.
 */
public final class R {
  private R() {
    // prevent instantiation
  }
}
