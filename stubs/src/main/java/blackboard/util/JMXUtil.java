// Stand-in for the host platform's JMX utilities: registers management beans with the platform MBean server.
package blackboard.util;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class JMXUtil
{
  /** Registers the bean under "blackboard:type=&lt;name&gt;", replacing one registered before under that name. */
  public static <T> ObjectName registerLearnJmxBean(String name, T bean, Class<T> mbeanInterface)
  {
    try
    {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName objectName = new ObjectName("blackboard", "type", ObjectName.quote(name.trim()));
      if (server.isRegistered(objectName))
      {
        server.unregisterMBean(objectName);
      }
      server.registerMBean(new StandardMBean(bean, mbeanInterface), objectName);
      return objectName;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot register management bean " + name, e);
    }
  }
}
