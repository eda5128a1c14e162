// Stand-in for the host platform's course persister implementation: writes the host's courses table.
package blackboard.persist.course.impl;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.impl.HostJdbc;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.course.CourseDbPersister;

import java.util.Calendar;

public class CourseDbPersisterImpl implements CourseDbPersister
{
  public static final CourseDbPersisterImpl INSTANCE = new CourseDbPersisterImpl();

  @Override
  public void persist(Course course) throws ValidationException, PersistenceException
  {
    if (course.getCourseId() == null || course.getCourseId().trim().isEmpty())
    {
      throw new ValidationException("A course needs a course id.");
    }
    Calendar now = Calendar.getInstance();
    if (course.getCreatedDate() == null)
    {
      course.setCreatedDate(now);
    }
    course.setModifiedDate(now);
    if (course.getBatchUid() == null)
    {
      course.setBatchUid(course.getCourseId());
    }
    String banner = course.getBannerImageFile() == null ? null : course.getBannerImageFile().getPath();
    if (!Id.isValid(course.getId()))
    {
      if (CourseDbLoaderImpl.INSTANCE.doesCourseIdExist(course.getCourseId()))
      {
        throw new ValidationException("Course id already in use: " + course.getCourseId());
      }
      long pk1 = HostJdbc.update("INSERT INTO courses (course_id, batch_uid, title, description, service_level, allow_guests_ind, "
                                 + "allow_observers_ind, available_ind, banner_image, row_status, dtcreated, dtmodified) "
                                 + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                 true, course.getCourseId(), course.getBatchUid(), course.getTitle(), course.getDescription(),
                                 course.getServiceLevelType(), course.getAllowGuests(), course.getAllowObservers(),
                                 course.getIsAvailable(), banner, course.getIsDeleted() ? 2 : 0, course.getCreatedDate(), now);
      course.setId(new PkId(Course.DATA_TYPE, pk1, 1));
      return;
    }
    HostJdbc.update("UPDATE courses SET course_id = ?, batch_uid = ?, title = ?, description = ?, service_level = ?, "
                    + "allow_guests_ind = ?, allow_observers_ind = ?, available_ind = ?, banner_image = ?, row_status = ?, "
                    + "dtmodified = ? WHERE pk1 = ?",
                    false, course.getCourseId(), course.getBatchUid(), course.getTitle(), course.getDescription(),
                    course.getServiceLevelType(), course.getAllowGuests(), course.getAllowObservers(), course.getIsAvailable(),
                    banner, course.getIsDeleted() ? 2 : 0, now, CourseDbLoaderImpl.pk1(course.getId()));
  }

  /** Marks the course's row deleted; only the loaders that ignore row status still find it. */
  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    if (HostJdbc.update("UPDATE courses SET row_status = 2, dtmodified = ? WHERE pk1 = ?", false, Calendar.getInstance(),
                        CourseDbLoaderImpl.pk1(id)) == 0)
    {
      throw new KeyNotFoundException("Course " + id + " not found");
    }
  }
}
