// Stand-in for the platform's password decoder: the stand-in config holds plain passwords, so the value comes back unchanged.
package kd.bos.encrypt;

public class Encrypters {

    public static String decode(String value) {
        return value;
    }
}
