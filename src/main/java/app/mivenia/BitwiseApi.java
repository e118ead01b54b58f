package app.mivenia;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kotlin.SinceKotlin;
import kotlin.z0_2;

import meta.AnnotationRetention;
import meta.AnnotationTarget;
import meta.MustBeDocumented;

/**
 * Marker for annotation types only. It is kept in class files but is not visible through
 * reflection at run time.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
@MustBeDocumented
@meta.Retention(AnnotationRetention.BINARY)
@meta.Target(allowedTargets = AnnotationTarget.ANNOTATION_CLASS)
@SinceKotlin(version = "1.3")
@z0_2(level = z0_2.a_2.ERROR)
public @interface BitwiseApi {
}
