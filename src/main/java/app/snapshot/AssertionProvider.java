package app.snapshot;

/**
 * Supplies login assertions; blocks the calling worker thread until one is available.
 */
public interface AssertionProvider {
    Assertion fetchAssertion(String runtimeOrigin);
}
