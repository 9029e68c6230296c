/*
 * Tests which provider LocationProvider.getProvider builds from the mode file, the fixes that the
 * NMEA and KML providers give, the timeout with no mode, providers chosen by class name, and
 * proximity entries dropped by a new fix. Each test writes the mode file into the test classes
 * directory, gets a provider, then polls or calls it. reset clears the static provider state
 * before each test, and tearDown stops the provider and deletes the file.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LocationProviderTest {
    private File modeFile;
    /**
     * Kept so tearDown can stop whichever provider the test got.
     */
    private ProviderBase provider;

    /**
     * getInstance() and the proximity entries are static: each test starts from none.
     */
    @Before
    public void reset() throws Exception {
        Field instance = LocationProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static instance goes back to Location.empty(), not to null.
        instance.set(null, Location.empty());
        LocationProvider.listeners.removeAllElements();
        // getProvider reads /OpenLAPI-mode.txt afresh each time: the test classes directory is a
        // class path entry, so a file written there is the mode.
        File classes = new File(LocationProviderTest.class.getResource("/").toURI());
        modeFile = new File(classes, "OpenLAPI-mode.txt");
    }

    @After
    public void tearDown() {
        if (provider != null) {
            provider.stop();
        }
        modeFile.delete();
    }

    private LocationProvider provider(String mode) throws Exception {
        // With null mode no file is written, so getProvider finds no mode.
        if (mode != null) {
            FileOutputStream out = new FileOutputStream(modeFile);
            out.write((mode + "\n").getBytes("UTF-8"));
            out.close();
        }
        LocationProvider p = LocationProvider.getProvider(null);
        // Cast to ProviderBase so tearDown can call stop.
        provider = (ProviderBase) p;
        return p;
    }

    /**
     * Polls getLocation until n different fixes came, and returns them in order.
     */
    private static Vector fixes(LocationProvider p, int n) throws Exception {
        Vector fixes = new Vector();
        // Ten-second deadline. Fewer than n fixes then fails in assertFixes on the count.
        long end = System.currentTimeMillis() + 10000;
        while (fixes.size() < n && System.currentTimeMillis() < end) {
            Location l = p.getLocation(5);
            // A fix is new when getLocation returns a different object than the last one; the same
            // object returned again is not counted.
            if (fixes.isEmpty() || fixes.lastElement() != l) {
                fixes.addElement(l);
            }
            Thread.sleep(50);
        }
        return fixes;
    }

    private static void assertFixes(Vector fixes, double[] latLon) {
        // latLon holds latitude and longitude pairs, one pair per fix.
        assertEquals(latLon.length / 2, fixes.size());
        for (int i = 0; i < fixes.size(); i++) {
            QualifiedCoordinates c = ((Location) fixes.elementAt(i)).getCoordinates();
            assertEquals(latLon[2 * i], c.getLatitude(), 1e-9);
            assertEquals(latLon[2 * i + 1], c.getLongitude(), 1e-9);
        }
    }

    @Test
    public void nmeaModeGivesTheLogFixesAndKeepsTheFirstOfTheBestQuality() throws Exception {
        LocationProvider p = provider("NMEA");
        assertTrue(p instanceof NmeaProvider);
        // nmea.log: RMC, GGA quality 2, GGA quality 4 at 48.862 with a bad checksum, GGA quality 2,
        // RMC. The RMC fixes rank below quality 2.
        Vector fixes = fixes(p, 4);
        assertFixes(fixes, new double[]{48.86, 2.34, 48.861, 2.341, 48.863, 2.343, 48.864, 2.344});
        // getInstance keeps fix 1, the first quality-2 GGA at 48.861. The later quality-2 fix does
        // not replace it.
        assertSame(fixes.elementAt(1), LocationProvider.getInstance());
    }

    @Test
    public void kmlModeWalksTheRoute() throws Exception {
        LocationProvider p = provider("KML");
        assertTrue(p instanceof KmlProvider);
        // The route's first three points, in order.
        assertFixes(fixes(p, 3), new double[]{48.86, 2.34, 48.861, 2.341, 48.862, 2.342});
    }

    @Test
    public void noModeTimesOut() throws Exception {
        LocationProvider p = provider(null);
        assertTrue(p instanceof FallbackProvider);
        try {
            // With no mode a FallbackProvider is built, and even a 1-second getLocation must throw
            // LocationException.
            p.getLocation(1);
            fail();
        } catch (LocationException expected) {
        }
    }

    /**
     * Public and static, so it is loadable by its binary name with the $ separator.
     */
    public static class Custom extends FallbackProvider {
    }

    @Test
    public void aClassNameGivesThatClass() throws Exception {
        // The mode file's line is taken as a class name. An unknown name gives a LocationException
        // whose message names it.
        assertEquals(Custom.class, provider(Custom.class.getName()).getClass());
        try {
            provider("no.such.Provider");
            fail();
        } catch (LocationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("no.such.Provider") >= 0);
        }
    }

    @Test
    public void aProximityAlertInRangeOfANewFixIsDropped() throws Exception {
        LocationProvider p = provider(null);
        ProximityListener far = new ProximityListener() {
        };
        // Registered first: setProvider skips the entry after a removed one.
        p.addProximityAlert(far, 49, 2, 1000);
        // The second point, at 48 N 2 E, has a 1000 m radius.
        p.addProximityAlert(new ProximityListener() {
        }, 48, 2, 1000);
        // 0.005 degrees of latitude is about 556 m from the second point.
        LocationProvider.setProvider(new Location(new QualifiedCoordinates(48.005, 2, Float.NaN), 1));
        assertEquals(1, LocationProvider.listeners.size());
        // Each entry is an Object[] with its listener first. Only the far one at 49 N, about 111
        // km from the fix, is left.
        assertSame(far, ((Object[]) LocationProvider.listeners.elementAt(0))[0]);
    }
}
