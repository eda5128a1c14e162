// Stand-in for the host platform's course object map: the courses table's columns mapped to course properties.
package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.persist.impl.mapping.BooleanMapping;
import blackboard.persist.impl.mapping.DbBbObjectMap;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.EnumMapping;
import blackboard.persist.impl.mapping.IdMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.persist.impl.mapping.StringMapping;

public class CourseDbMap
{
  public static final DbObjectMap MAP = build();

  private static DbObjectMap build()
  {
    DbBbObjectMap map = new DbBbObjectMap(Course.class, "courses");
    map.addMapping(new IdMapping("id", Course.DATA_TYPE, "pk1", Mapping.Use.NONE, Mapping.Use.NONE, true));
    map.addMapping(new StringMapping("CourseId", "course_id", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("BatchUid", "batch_uid", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new StringMapping("Title", "title", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new EnumMapping("ServiceLevelType", Course.ServiceLevel.class, "service_level", Mapping.Use.INPUT,
                                   Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("AllowGuests", "allow_guests_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("AllowObservers", "allow_observers_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    map.addMapping(new BooleanMapping("IsAvailable", "available_ind", Mapping.Use.INPUT, Mapping.Use.INPUT, false));
    return map;
  }
}
