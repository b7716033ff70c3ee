// Stand-in for JCore (cn.jiguang.api.JCoreInterface), the base of JPush.
package cn.jiguang.api;

public class JCoreInterface {
    /** Picks the JPush data centre for a country in test builds (no data centre is used here). */
    public static void testCountryCode(String countryCode) {
    }
}
