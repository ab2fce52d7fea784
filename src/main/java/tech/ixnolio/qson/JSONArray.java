/*
 * Plain list of values used for the rows that reads return.
 */
package tech.ixnolio.qson;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
    public JSONArray() {
    }
}
