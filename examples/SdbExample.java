/*
 * First steps with the library: connects an SdbEx to a SequoiaDB address (argument, default
 * 127.0.0.1:11810), creates its collection space and collection, adds a few records and reads
 * them back. See the README for running it against the stand-in in stubs/.
 */
import java.util.Arrays;

import tech.ixnolio.bcore.mo.RecordSet;
import tech.ixnolio.bcore.sdb.SdbEx;
import tech.ixnolio.eql.GroupByImpl;
import tech.ixnolio.qson.JSONObject;

public class SdbExample {
    public static void main(String[] args) {
        String address = args.length > 0 ? args[0] : "127.0.0.1:11810";
        SdbEx shop = new SdbEx("shop", address, "", "");

        // On a second run both exist already: the call then answers errcode 101 and nothing is thrown.
        System.out.println("create: " + shop.sdb(db -> db.createCollectionSpace("shop").createCollection("orders")));
        shop.metaDel("orders", new JSONObject());
        shop.metaAdd("orders", Arrays.asList(order("apple", "sh", 3), order("pear", "bj", 5),
                order("plum", "sh", 8), order("fig", "gz", 1)));

        JSONObject inSh = new JSONObject().fluentPut("city", "sh");
        JSONObject byQtyDesc = new JSONObject().fluentPut("qty", -1);
        System.out.println("orders in sh, largest first: " + shop.metaInfo("orders", inSh, null, byQtyDesc, 0, -1));

        RecordSet page = shop.query("select item, qty from shop.orders order by qty", 1, 2);
        System.out.println("page 1 of 2 rows, " + page.total + " in all: " + page);

        System.out.println("orders in sh: " + shop.metaCount("orders", inSh));

        GroupByImpl perCity = new GroupByImpl("city");
        perCity.first("city", "city").sum("qty", "qty");
        System.out.println("qty per city: " + shop.aggregate("orders", Arrays.asList(new JSONObject(perCity.toMap()))));
    }

    private static JSONObject order(String item, String city, int qty) {
        return new JSONObject().fluentPut("item", item).fluentPut("city", city).fluentPut("qty", qty);
    }
}
