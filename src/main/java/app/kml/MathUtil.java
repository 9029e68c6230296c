/*
 * Computes arctan and natural log with plain arithmetic, using range reduction and then a short
 * rational formula or series; ln hands lnSeries arguments of at most 1.
 */
package app.kml;

public class MathUtil {

/**
     * Returns arctan(x).
     */
    public static double arctan(double x) {
        boolean neg = (x<0);
        if (neg) x = -x;
        boolean rec = (x>1);
        if (rec) x = 1/x;
        int k = 0;
        // Each pass applies arctan(x) = pi/6 + arctan((sqrt3*x - 1)/(sqrt3 + x)) until x is at
        // most 0.2618; k counts the pi/6 steps added back below.
        for (; x > 0.26179938779914943653855361527329; k++) {
            x = (1.7320508075688772935274463415058 * x -1)*(1/(1.7320508075688772935274463415058 + x));
        }
        double x2 = x*x;
        double term = (0.55913709/(1.4087812+x2) + 0.60310579 ) - 0.05160454*x2;
        x *= term;
        for (; k > 0; k--)
            x += 0.5235987755982988730771072305465;
        if (rec) x = 1.5707963267948966192313216916398 - x;
        return neg ? -x : x;
    }

    private static double lnSeries(double x) {
        // This function calculates ln(x) efficiently for x in (0, 1]
        if (!(x > 0))
            return Double.NaN;
        double sum = 0;
        int count = 0;
        // Doubles x past 1, then halves once, leaving x in (0.5, 1] after count doublings; e.g.
        // 0.25 ends as 1.0 with count 2, giving 0 - 2*ln2.
        while (0 < x && x <= 1) {
            x *= 2;
            count++;
        }
        x = x / 2;
        count--;
        double term = (x - 1)/(x + 1);
        double k = term;
        double kSq = term * term;
        for (long i = 1; i < 50; i = i + 2) {
            sum += k / i;
            k *= kSq;
        }
        sum *= 2;
        for (int i = 0; i < count; i++) {
            sum += - 0.69314718055994530941723212145818;
        }
        return sum;
    }

    public static double ln(double x) {
        if (!(x > 0))
            return Double.NaN;
        if (x == 1)
            return 0;
        if (x > 1)
            return -lnSeries(1/x);
        return lnSeries(x);
    }
}
