// Stand-in for the platform's SDK marker annotation.
package kd.sdk.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface SdkPublic {
}
