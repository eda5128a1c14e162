// Stand-in for the host platform's IViewableElement: a form element that can show its value read-only.
package blackboard.servlet.form;

public interface IViewableElement
{
  /** The element's value as HTML for display; null when it has none. */
  String getDisplayValue();
}
