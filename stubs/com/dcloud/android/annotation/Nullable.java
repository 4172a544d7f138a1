// Stand-in for the hybrid app runtime's SDK (no registry serves it).
package com.dcloud.android.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
