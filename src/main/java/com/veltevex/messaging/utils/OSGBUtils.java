/*
 * Converts WGS84 latitude and longitude to National Grid easting and northing, and asks the
 * platform Geocoder whether a location lies in Great Britain. transform runs in stages that share
 * only local variables: geodetic to Cartesian coordinates on WGS84, a Helmert transform with three
 * translations, three rotations and one scale, an iterative return to latitude on the Airy
 * ellipsoid, then the Transverse Mercator series. isGreatBritain does not use transform and
 * returns a three-state Boolean, with null meaning the country could not be determined.
 */
package com.veltevex.messaging.utils;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;

public class OSGBUtils {


    private static final String GB_COUNTRY_CODE = "GB";

    /**
     * Translation terms, in metres, added to each axis in the Helmert step.
     */
    private static final double TX = -446.448;
    private static final double TY = 125.157;
    private static final double TZ = -542.060;

    /**
     * Rotations are given in degrees and converted to radians once here, because the Helmert step
     * uses them directly as small-angle factors.
     */
    private static final double RX = Math.toRadians(-4.172222222222222e-05);
    private static final double RY = Math.toRadians(-6.861111111111111e-05);
    private static final double RZ = Math.toRadians(-0.00023391666666666664);
    /**
     * Scale factor that multiplies each original coordinate in the Helmert step.
     */
    private static final double S = 1.0000204894;

    private static final double WGS84_A = 6378137;
    private static final double WGS84_B = 6356752.314245;
    private static final double WGS84_E2 = 0.006694379990197585;

    private static final double AIRY_A = 6377563.396;
    private static final double AIRY_B = 6356256.909;

    /**
     * True origin and false origin of the projection: a point at latitude LAT0 on meridian LON0
     * maps to easting E0 and northing N0.
     */
    private static final double LAT0 = Math.toRadians(49);
    private static final double LON0 = Math.toRadians(-2.);
    private static final double E0 = 400000.;
    private static final double N0 = -100000.;
    /**
     * Scale factor on the central meridian; it multiplies AIRY_A in nu and rho and AIRY_B in the
     * meridional arc.
     */
    private static final double F0 = 0.9996012717;
    /**
     * In every formula below E2 is paired with AIRY_A, as the squared eccentricity of the Airy
     * ellipsoid.
     */
    private static final double E2 = 0.006670540074149084;
    private static final double N = 1.6732203289874942e-3;
    private static final double N2 = 2.7996662693370183e-6;
    private static final double N3 = 4.684458516235276e-9;

    // Converts WGS84 latitude/longitude to OSGB36 easting/northing: Helmert shift to the Airy 1830
    // ellipsoid followed by the Transverse Mercator projection of the National Grid.
    public static double[] transform(double latDegrees, double lonDegrees) {
        double phi = Math.toRadians(latDegrees);
        double lambda = Math.toRadians(lonDegrees);

        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double sinLam = Math.sin(lambda);
        double cosLam = Math.cos(lambda);

        // Prime vertical radius of curvature on WGS84, used to place the point in Earth-centred
        // Cartesian coordinates.
        double nuWgs = WGS84_A / Math.sqrt(1 - WGS84_E2 * sinPhi * sinPhi);
        double cart_x = (nuWgs + 24.700) * cosPhi * cosLam;
        double cart_y = (nuWgs + 24.700) * cosPhi * sinLam;
        double cart_z = ((1 - WGS84_E2) * nuWgs + 24.700) * sinPhi;

        // Helmert step: the translation plus the scaled coordinates rotated by the small-angle
        // matrix built from RX, RY and RZ.
        double cart_x2 = TX + cart_x * S + cart_y * -RZ + cart_z * RY;
        double cart_y2 = TY + cart_x * RZ + cart_y * S + cart_z * -RX;
        double cart_z2 = TZ + cart_x * -RY + cart_y * RX + cart_z * S;

        // convergence limit of the latitude iteration, in radians
        double prec = 6.271987829252775e-07;

        // Longitude comes straight from the shifted Cartesian point; only latitude needs
        // iteration.
        double lam = Math.atan2(cart_y2, cart_x2);
        double rootXY = Math.sqrt(cart_x2 * cart_x2 + cart_y2 * cart_y2);
        double phi2 = Math.atan2(cart_z2, rootXY * (1 - E2));
        // The first estimate phi2 lies within plus or minus pi/2, so starting phi1 at 2 pi
        // guarantees the loop runs at least once.
        double phi1 = 2 * Math.PI;
        double nu = 0;
        // Each pass recomputes the Airy prime vertical radius for the current latitude and refines
        // the latitude until two successive estimates differ by no more than prec.
        while (Math.abs(phi2 - phi1) > prec) {
            phi1 = phi2;
            nu = AIRY_A / Math.sqrt(1 - E2 * Math.sin(phi1) * Math.sin(phi1));
            phi2 = Math.atan2(cart_z2 + E2 * nu * Math.sin(phi1), rootXY);
        }

        phi = phi2;
        lambda = lam;

        sinPhi = Math.sin(phi);
        cosPhi = Math.cos(phi);

        // From here the projection works on the Airy latitude; nu and rho are radii of curvature
        // already scaled by F0, and eta2 is their ratio minus one.
        double d = (1 - E2 * sinPhi * sinPhi);
        nu = AIRY_A * F0 / Math.sqrt(d);
        double rho = AIRY_A * F0 * (1 - E2) / Math.pow(d, 1.5);
        double eta2 = nu / rho - 1;
        // Meridional arc from LAT0 to phi as a series in N, scaled to metres by AIRY_B * F0 below;
        // at phi equal to LAT0 every term is zero.
        double M = (1 + N + 5.0 / 4 * N * N + 5.0 / 4 * N * N * N) * (phi - LAT0);
        M -= (3 * N + 3 * N * N + 21.0 / 8 * N * N * N) * Math.sin(phi - LAT0) * Math.cos(phi + LAT0);
        M += (15.0 / 8 * N * N + 15.0 / 8 * N * N * N) * Math.sin(2 * (phi - LAT0)) * Math.cos(2 * (phi + LAT0));
        M -= 35.0 / 24 * N * N * N * Math.sin(3 * (phi - LAT0)) * Math.cos(3 * (phi + LAT0));

        M *= AIRY_B * F0;

        double tan2 = Math.tan(phi) * Math.tan(phi);
        double tan4 = tan2 * tan2;

        double I = M + N0;
        double II = (nu / 2) * sinPhi * cosPhi;
        double III = (nu / 24) * sinPhi * cosPhi * cosPhi * cosPhi * (5 - tan2 + 9 * eta2);
        double IIIA = (nu / 720) * sinPhi * cosPhi * cosPhi * cosPhi * cosPhi * cosPhi * (61 - 58 * tan2 + tan4);
        double IV = nu * cosPhi;
        double V = (nu / 6) * cosPhi * cosPhi * cosPhi * (nu / rho - tan2);
        double VI = (nu / 120) * cosPhi * cosPhi * cosPhi * cosPhi * cosPhi * (5 - 18 * tan2 + tan4 + 14 * eta2 - 58 * tan2 * eta2);

        // For a point exactly on LON0, dlam is 0, so easting is E0 = 400000 and northing is M +
        // N0; if it is also at latitude LAT0, M is 0 and northing is N0 = -100000.
        double dlam = lambda - LON0;

        double nord = I + II * dlam * dlam + III * dlam * dlam * dlam * dlam + IIIA * dlam * dlam * dlam * dlam * dlam * dlam;
        double east = E0 + IV * dlam + V * dlam * dlam * dlam + VI * dlam * dlam * dlam * dlam * dlam;


        // Easting comes first, then northing, both in metres.
        return new double[]{east, nord};
    }

    /**
     * Returns TRUE or FALSE from the country code of the first address found, or null when the
     * lookup fails: an I/O error, no address so get(0) is out of range, or coordinates the
     * Geocoder rejects as out of range.
     */
    public static Boolean isGreatBritain(Context context, Location location) {
        try {
            String countryCode = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0).getCountryCode();
            // An address without a country code, e.g. at sea, is unknown too.
            return countryCode == null ? null : countryCode.equals(GB_COUNTRY_CODE);
        } catch (IOException | IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }
}
