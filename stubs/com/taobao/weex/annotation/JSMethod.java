// Stand-in of the uni-app host runtime, which hands this API to every plug-in and which no registry serves.
package com.taobao.weex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a module method that the page's JS may call, on the UI thread or off it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface JSMethod {
    boolean uiThread() default true;
}
