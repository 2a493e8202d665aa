/*
 * Holds one static map of string pairs, shared by every class in the package and empty until
 * something puts into it.
 */
package jp.co.obnodex.libjeid.dl;

import java.util.HashMap;

class DLCA {
    protected static HashMap<String, String> certs = new HashMap<>();
}
