package app.location;

/**
 * Requirements on a LocationProvider. getProvider does not consult them.
 */
public class Criteria {
}
