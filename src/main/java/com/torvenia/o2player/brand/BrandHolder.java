/*
 * Holds the single brand instance, an O2Brand, which is created and joined once when the class
 * loads.
 */
package com.torvenia.o2player.brand;

public class BrandHolder {

    private static BrandBase brand = new O2Brand();

    static {
        brand.join();
    }

    public static BrandBase getBrand() {
        return brand;
    }

}
