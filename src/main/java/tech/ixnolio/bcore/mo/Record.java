package tech.ixnolio.bcore.mo;

import tech.ixnolio.qson.JSONObject;

/**
 * One row of a result.
 */
public class Record extends JSONObject {
}
