package annotation;

/**
 * Marks the fields of the contact models in slidemenu/pl/model that hold a contacts-provider
 * column value.
 */
public @interface ContactColumn {
}
