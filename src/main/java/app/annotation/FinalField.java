package app.annotation;

import modifiers.ModifierKind;
import modifiers.ModifierRule;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at run time so reflection can read it. It applies to fields only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@ModifierRule( modifier = ModifierKind.FINAL)
public @interface FinalField {
}
