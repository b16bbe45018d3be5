package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the support library's annotation of the same name; it only marks code. */
@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
