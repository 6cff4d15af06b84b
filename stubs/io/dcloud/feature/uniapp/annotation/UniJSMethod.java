// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a component method that the page's JS may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface UniJSMethod {
}
