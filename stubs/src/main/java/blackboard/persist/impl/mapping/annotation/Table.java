// Stand-in for the host platform's table annotation: names the table that an annotated class is stored in.
package blackboard.persist.impl.mapping.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Table
{
  /** The table name. */
  String value();

  /** The primary key column; its property is "id" (getId/setId). */
  String primaryKey() default "pk1";
}
