// Stand-in for the host platform's file manager contract: hands out the disk folders of one kind of object.
package blackboard.platform.filesystem.manager;

public interface FileManager
{
}
