// Stand-in for the host platform's column annotation: stores the annotated field in the named column.
package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column
{
  /** The column name. */
  String value();

  /** The property name that queries and criteria use; by default the field name without a leading "_". */
  String def() default "";

  /** Whether inserts and updates write the column. */
  boolean insert() default true;

  boolean update() default true;
}
