package app.location;

/**
 * Hands the fixes of a NmeaReader on.
 */
final class NmeaListener {
    private final NmeaProvider provider;

    NmeaListener(NmeaProvider provider) {
        this.provider = provider;
    }

    /**
     * Gives the fix to the provider as its latest, and to LocationProvider.setProvider.
     */
    void locationUpdated(Location location) {
        provider.setLatest(location);
        LocationProvider.setProvider(location);
    }
}
