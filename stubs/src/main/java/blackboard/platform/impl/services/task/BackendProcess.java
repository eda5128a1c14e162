// Stand-in for the host platform's back-end process marker: marks a task that runs on the host's back-end nodes.
package blackboard.platform.impl.services.task;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BackendProcess
{
}
