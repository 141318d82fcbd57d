// Stand-in for the platform's transaction scopes: markers, no transaction manager here.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String tag) {
        return new TXHandle();
    }

    public static TXHandle notSupported(String tag) {
        return new TXHandle();
    }
}
